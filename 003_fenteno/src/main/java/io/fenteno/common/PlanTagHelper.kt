/*
 * Fills {{TAG}} and {{TAG(planId, comparePlanId, offerId)}} placeholders in a text with values
 * computed from plans. parse first turns countdown tags into "0". For each other match it picks
 * the plan the value comes from, the plan to compare it with and the store offer to use. It then
 * hands these to parseTag, which maps the tag name to one PLYPlan formatting call. Any placeholder
 * still left at the end becomes "-".
 */
package io.fenteno.common

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlin.math.roundToInt

internal object PlanTagHelper {

    internal suspend fun parse(text: String, plan: PLYPlan? = null, storeOfferId: String? = null): String {
        var parsedText = text

        // Countdown
        val regexCountDown = "\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex()
        // Countdown tags are not computed here; each one becomes "0".
        parsedText = parsedText.replace(regexCountDown, "0")

        // Group 1 is the tag name up to any "(" or "}", and group 2 holds the optional
        // comma-separated arguments; for example, {{PRICE(p1)}} gives "PRICE" and "p1".
        val regex = "\\{\\{([^(}]*)(?:\\(([^)]*)?\\))?\\}\\}".toRegex()

        // Matches come from the original text, so a countdown tag that is already "0" finds
        // nothing to replace here.
        regex.findAll(text).forEach { result ->
            val args = result.groupValues.getOrNull(2)?.split(",")

            val planId = args?.getOrNull(0)?.trim()
            // Ids are resolved only when store products are loaded; otherwise the referenced plan
            // stays null and the default plan is used.
            val referencedPlan: PLYPlan? = planId
                ?.takeIf { PLYProductsManager.hasStoreProducts() }
                ?.let { Fenteno.plan(it) }
            val referenceId = args?.getOrNull(1)?.trim()
            val referencedPlan2: PLYPlan? = referenceId
                ?.takeIf { PLYProductsManager.hasStoreProducts() }
                ?.let { Fenteno.plan(it) }
            val offerIdForTag = args?.getOrNull(2)?.trim()
            // An offer id is looked up on the referenced plan first, then on the default plan. If
            // neither has it, or no offer id is given, the storeOfferId argument is used.
            val storeOfferIdForTag = offerIdForTag
                ?.let { referencedPlan?.getPromoOffer(id = offerIdForTag)?.storeOfferId ?: plan?.getPromoOffer(offerIdForTag)?.storeOfferId }
                ?: storeOfferId
            val tag = result.groupValues.getOrNull(1) ?: return@forEach

            // For comparison tags with two ids, the first plan is the main one and the second is
            // compared with it. With one id, as in {{PRICE_COMPARISON(a)}} with default plan p, p
            // is compared with a. Other tags prefer the referenced plan over the default. With no
            // plan at all, the tag is left for the final "-" pass.
            val mainPlan = if (tag == PLYPlanTags.PRICE_COMPARISON.tag
                || tag == PLYPlanTags.PERCENTAGE_COMPARISON.tag
                || tag == PLYPlanTags.DISCOUNT_PERCENTAGE.tag
                || tag == PLYPlanTags.RAISE_PERCENTAGE.tag) {
                if (referencedPlan != null && referencedPlan2 != null) {
                    referencedPlan
                } else plan ?: referencedPlan ?: return@forEach
            } else referencedPlan ?: plan ?: return@forEach

            // String replace changes every copy of this exact placeholder at once, so a repeated
            // tag is filled on its first match.
            parsedText = parsedText.replace(
                result.value,
                parseTag(
                    plan = mainPlan,
                    planToCompareWithForComparisonTag = referencedPlan2 ?: referencedPlan,
                    storeOfferId = storeOfferIdForTag,
                    tag = tag
                )
            )
        }

        // remove any remaining tag
        val regexRemain = "\\{\\{[^}]*\\}\\}".toRegex()
        // Unknown tags, tags without a plan and leftover placeholders all end up as "-".
        parsedText = parsedText.replace(regexRemain, "-")
        return parsedText
    }

    private fun parseTag(
        plan: PLYPlan,
        planToCompareWithForComparisonTag: PLYPlan?,
        storeOfferId: String?,
        tag: String
    ): String {

        // Without a store product no price can be built, so every tag yields "-".
        if (plan.storeProduct == null) return "-"

        return when (tag) {
            PLYPlanTags.PRICE.tag -> plan.localizedFullPrice()
            PLYPlanTags.AMOUNT.tag -> plan.localizedPrice()
            PLYPlanTags.PERIOD.tag -> plan.localizedPeriod()
            PLYPlanTags.DURATION.tag -> plan.localizedDuration()
            PLYPlanTags.DAILY_AMOUNT.tag -> plan.dailyEquivalentPrice()
            PLYPlanTags.WEEKLY_AMOUNT.tag -> plan.weeklyEquivalentPrice()
            PLYPlanTags.MONTHLY_AMOUNT.tag -> plan.monthlyEquivalentPrice()
            PLYPlanTags.QUARTERLY_AMOUNT.tag -> plan.quarterlyEquivalentPrice()
            PLYPlanTags.YEARLY_AMOUNT.tag -> plan.yearlyEquivalentPrice()
            // Duration counts are rounded to whole numbers; a null duration gives an empty string,
            // not "-".
            PLYPlanTags.DAYS_DURATION.tag -> plan.durationInDays()?.roundToInt()?.toString() ?: ""
            PLYPlanTags.MONTHS_DURATION.tag -> plan.durationInMonths()?.roundToInt()?.toString() ?: ""
            PLYPlanTags.QUARTERS_DURATION.tag -> plan.durationInQuarters()?.roundToInt()?.toString() ?: ""
            PLYPlanTags.WEEKS_DURATION.tag -> plan.durationInWeeks()?.roundToInt()?.toString() ?: ""
            PLYPlanTags.YEARS_DURATION.tag -> plan.durationInYears()?.roundToInt()?.toString() ?: ""
            // Comparison tags get the second plan, or the referenced plan when only one id was
            // given.
            PLYPlanTags.PRICE_COMPARISON.tag -> plan.priceDifference(
                planToCompareWithForComparisonTag
            )
            PLYPlanTags.PERCENTAGE_COMPARISON.tag -> plan.priceDifferencePercentage(
                planToCompareWithForComparisonTag
            )
            PLYPlanTags.DISCOUNT_PERCENTAGE.tag -> plan.discountPercentage(
                planToCompareWithForComparisonTag
            )
            PLYPlanTags.RAISE_PERCENTAGE.tag -> plan.raisePercentage(
                planToCompareWithForComparisonTag
            )

            // Offer tags use the store offer id chosen in parse, which may be null.
            PLYPlanTags.OFFER_DURATION.tag -> {
                plan.offerDurationForTag(storeOfferId)
            }
            PLYPlanTags.OFFER_PRICE.tag -> {
                plan.offerPriceForTag(storeOfferId)
            }
            PLYPlanTags.OFFER_AMOUNT.tag -> {
                plan.localizedOfferPrice(storeOfferId = storeOfferId)
            }
            PLYPlanTags.OFFER_PERIOD.tag -> {
                plan.localizedOfferPeriod(storeOfferId)
            }
            PLYPlanTags.OFFER_DAYS_DURATION.tag -> {
                plan.offerDurationInDays(storeOfferId)?.roundToInt()?.toString() ?: ""
            }
            PLYPlanTags.OFFER_MONTHS_DURATION.tag -> {
                plan.offerDurationInMonths(storeOfferId)?.roundToInt()?.toString() ?: ""
            }
            PLYPlanTags.OFFER_WEEKS_DURATION.tag -> {
                plan.offerDurationInWeeks(storeOfferId)?.roundToInt()?.toString() ?: ""
            }
            PLYPlanTags.OFFER_QUARTERS_DURATION.tag -> {
                plan.offerDurationInQuarters(storeOfferId)?.roundToInt()?.toString() ?: ""
            }
            PLYPlanTags.OFFER_YEARS_DURATION.tag -> {
                plan.offerDurationInYears(storeOfferId)?.roundToInt()?.toString() ?: ""
            }
            PLYPlanTags.OFFER_PRICE_COMPARISON.tag -> {
                plan.offerPriceComparison(storeOfferId, planToCompareWithForComparisonTag)
            }
            PLYPlanTags.OFFER_DISCOUNT_PERCENTAGE.tag -> {
                plan.offerDiscountPercentage(storeOfferId, planToCompareWithForComparisonTag)
            }
            PLYPlanTags.OFFER_DAILY_AMOUNT.tag -> {
                plan.offerDailyEquivalentPrice(storeOfferId)
            }
            PLYPlanTags.OFFER_WEEKLY_AMOUNT.tag -> {
                plan.offerWeeklyEquivalentPrice(storeOfferId)
            }
            PLYPlanTags.OFFER_MONTHLY_AMOUNT.tag -> {
                plan.offerMonthlyEquivalentPrice(storeOfferId)
            }
            PLYPlanTags.OFFER_QUARTERLY_AMOUNT.tag -> {
                plan.offerQuarterlyEquivalentPrice(storeOfferId)
            }
            PLYPlanTags.OFFER_YEARLY_AMOUNT.tag -> {
                plan.offerYearlyEquivalentPrice(storeOfferId)
            }
            else -> "-"
        }
    }
}
