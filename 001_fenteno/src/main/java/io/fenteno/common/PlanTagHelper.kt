/*
 * Fills placeholder tags of the form {{NAME}} or {{NAME(product, plan, offer)}} in display text
 * with price, period and duration strings taken from plans. parse scans the text and resolves the
 * plans and offer named in each tag's arguments, falling back to the caller's default plan and
 * offer. It hands one plan, an optional second plan and an offer id to parseTag, which maps the
 * tag name to a formatting call on that plan. Countdown tags become "0" before scanning, and any
 * tag still unresolved at the end becomes "-". The object keeps no state between calls.
 */
package io.fenteno.common

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlin.math.roundToInt

internal object PlanTagHelper {

    /**
     * Arguments are read by position, so {{OFFER_PRICE(prod1, plan2, promo)}} gives tag
     * OFFER_PRICE with product id prod1, plan id plan2 and offer id promo. A tag for which no plan
     * can be found is left in place and ends as "-".
     */
    internal suspend fun parse(text: String, plan: PLYPlan? = null, storeOfferId: String? = null): String {
        // COUNTDOWN tags are set to "0" first, so the final catch-all cannot turn them into "-".
        val cleanedText = text.replace("\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex(), "0")
        // Group 1 is the tag name, group 2 the optional comma-separated arguments
        val regexTags = Regex("\\{\\{([^(}]*)(?:\\(([^)]*)?\\))?\\}\\}")
        var updatedText = cleanedText

        // Matches come from the original text, not cleanedText, so COUNTDOWN tags are visited too.
        // Their raw form is no longer in updatedText, so their replace changes nothing.
        regexTags.findAll(text).forEach { matchResult ->
            val args = matchResult.groupValues.getOrNull(2)?.split(",")
            val productId = args?.getOrNull(0)?.trim()
            val planId = args?.getOrNull(1)?.trim()
            val offerId = args?.getOrNull(2)?.trim()

            // Plans are looked up by id only once store products are loaded; until then both stay
            // null and only the caller's plan can fill the tag.
            val planFromTag = if (productId != null && PLYProductsManager.hasStoreProducts()) Fenteno.plan(productId) else null

            val planFromTag2 = if (planId != null && PLYProductsManager.hasStoreProducts()) Fenteno.plan(planId) else null

            // An offer argument is looked up as a promo offer on the tag's first plan, then on the
            // caller's plan. If neither has it, or no offer argument is given, the caller's
            // storeOfferId is used.
            val offerIdFromTag = offerId?.let {
                planFromTag?.getPromoOffer(offerId)?.storeOfferId
                    ?: plan?.getPromoOffer(offerId)?.storeOfferId
                    ?: storeOfferId
            } ?: storeOfferId

            val tag = matchResult.groupValues.getOrNull(1) ?: return@forEach
            // Comparison tags need two plans. When both ids resolve, the first is compared with
            // the second; otherwise the caller's plan is preferred as the base. Example:
            // {{PRICE_COMPARISON(a)}} with caller plan p gives base p and second plan a. Every
            // other tag lets an explicit product override the caller's plan.
            val planOrProductPlan = when (tag) {
                PLYPlanTags.PRICE_COMPARISON.tag,
                PLYPlanTags.PERCENTAGE_COMPARISON.tag,
                PLYPlanTags.DISCOUNT_PERCENTAGE.tag,
                PLYPlanTags.RAISE_PERCENTAGE.tag-> {
                    if (planFromTag != null && planFromTag2 != null) planFromTag
                    else plan ?: planFromTag
                }

                else -> planFromTag ?: plan
            } ?: return@forEach

            // The second plan falls back to the first argument's plan, which is what makes the
            // one-argument comparison above compare against that plan.
            val result2 = planFromTag2 ?: planFromTag

            val tagValue = parseTag(plan = planOrProductPlan, plan2 = result2, offerId = offerIdFromTag, tag = tag)
            // Replacing by the raw matched text swaps every identical occurrence at once, so later
            // duplicates of the same tag find nothing left to replace.
            updatedText = updatedText.replace(matchResult.value, tagValue)
        }

        // Replace all other tags with "-"
        val finalText = updatedText.replace("\\{\\{[^}]*\\}\\}".toRegex(), "-")
        return finalText
    }

    /**
     * plan2 is used only by comparison tags, and offerId only by the INTRO_, TRIAL_ and OFFER_
     * groups, where each group of three shares one offer-based call.
     */
    private fun parseTag(
        plan: PLYPlan,
        plan2: PLYPlan?,
        offerId: String?,
        tag: String,
    ): String {
        // A plan without a store product yields "-" for every tag, without reaching the when.
        return if (plan.storeProduct == null) {
            "-"
        } else {
            when (tag) {
                PLYPlanTags.INTRO_DURATION.tag,
                PLYPlanTags.TRIAL_DURATION.tag,
                PLYPlanTags.OFFER_DURATION.tag-> plan.offerDurationForTag(offerId)

                PLYPlanTags.INTRO_PRICE.tag,
                PLYPlanTags.TRIAL_PRICE.tag,
                PLYPlanTags.OFFER_PRICE.tag-> plan.offerPriceForTag(offerId)

                PLYPlanTags.INTRO_AMOUNT.tag,
                PLYPlanTags.TRIAL_AMOUNT.tag,
                PLYPlanTags.OFFER_AMOUNT.tag-> plan.localizedOfferPrice(offerId = offerId)

                PLYPlanTags.INTRO_PERIOD.tag,
                PLYPlanTags.TRIAL_PERIOD.tag,
                PLYPlanTags.OFFER_PERIOD.tag-> plan.localizedOfferPeriod(offerId)

                // Durations are rounded to the nearest whole unit, so 6.5 days gives "7" and 30.4
                // gives "30". A null duration gives an empty string rather than "-".
                PLYPlanTags.INTRO_DAYS_DURATION.tag,
                PLYPlanTags.TRIAL_DAYS_DURATION.tag,
                PLYPlanTags.OFFER_DAYS_DURATION.tag -> plan.offerDurationInDays(offerId)?.roundToInt()?.toString() ?: ""

                PLYPlanTags.INTRO_WEEKS_DURATION.tag,
                PLYPlanTags.TRIAL_WEEKS_DURATION.tag,
                PLYPlanTags.OFFER_WEEKS_DURATION.tag-> plan.offerDurationInWeeks(offerId)?.roundToInt()?.toString() ?: ""

                PLYPlanTags.INTRO_MONTHS_DURATION.tag,
                PLYPlanTags.TRIAL_MONTHS_DURATION.tag,
                PLYPlanTags.OFFER_MONTHS_DURATION.tag -> plan.offerDurationInMonths(offerId)?.roundToInt()?.toString() ?: ""

                PLYPlanTags.INTRO_QUARTERS_DURATION.tag,
                PLYPlanTags.TRIAL_QUARTERS_DURATION.tag,
                PLYPlanTags.OFFER_QUARTERS_DURATION.tag-> plan.offerDurationInQuarters(offerId)?.roundToInt()?.toString() ?: ""

                PLYPlanTags.INTRO_YEARS_DURATION.tag,
                PLYPlanTags.TRIAL_YEARS_DURATION.tag,
                PLYPlanTags.OFFER_YEARS_DURATION.tag-> plan.offerDurationInYears(offerId)?.roundToInt()?.toString() ?: ""

                PLYPlanTags.INTRO_PRICE_COMPARISON.tag,
                PLYPlanTags.TRIAL_PRICE_COMPARISON.tag,
                PLYPlanTags.OFFER_PRICE_COMPARISON.tag-> plan.offerPriceComparison(offerId, plan2)

                PLYPlanTags.INTRO_DISCOUNT_PERCENTAGE.tag,
                PLYPlanTags.TRIAL_DISCOUNT_PERCENTAGE.tag,
                PLYPlanTags.OFFER_DISCOUNT_PERCENTAGE.tag-> plan.offerDiscountPercentage(offerId, plan2)

                // Equivalent-price tags are matched here only in their INTRO_ and OFFER_ forms. A
                // name matched nowhere falls to the else branch and yields "-".
                PLYPlanTags.INTRO_DAILY_AMOUNT.tag,
                PLYPlanTags.OFFER_DAILY_AMOUNT.tag-> plan.offerDailyEquivalentPrice(offerId)

                PLYPlanTags.INTRO_WEEKLY_AMOUNT.tag,
                PLYPlanTags.OFFER_WEEKLY_AMOUNT.tag-> plan.offerWeeklyEquivalentPrice(offerId)

                PLYPlanTags.INTRO_MONTHLY_AMOUNT.tag,
                PLYPlanTags.OFFER_MONTHLY_AMOUNT.tag-> plan.offerMonthlyEquivalentPrice(offerId)

                PLYPlanTags.INTRO_QUARTERLY_AMOUNT.tag,
                PLYPlanTags.OFFER_QUARTERLY_AMOUNT.tag-> plan.offerQuarterlyEquivalentPrice(offerId)

                PLYPlanTags.INTRO_YEARLY_AMOUNT.tag,
                PLYPlanTags.OFFER_YEARLY_AMOUNT.tag-> plan.offerYearlyEquivalentPrice(offerId)

                // These plain tags use only the plan itself and ignore offerId and plan2.
                PLYPlanTags.PRICE.tag -> plan.localizedFullPrice()
                PLYPlanTags.AMOUNT.tag -> plan.localizedPrice()
                PLYPlanTags.PERIOD.tag -> plan.localizedPeriod()
                PLYPlanTags.DURATION.tag -> plan.localizedDuration()
                PLYPlanTags.DAILY_AMOUNT.tag -> plan.dailyEquivalentPrice()
                PLYPlanTags.WEEKLY_AMOUNT.tag -> plan.weeklyEquivalentPrice()
                PLYPlanTags.QUARTERLY_AMOUNT.tag -> plan.quarterlyEquivalentPrice()
                PLYPlanTags.MONTHLY_AMOUNT.tag -> plan.monthlyEquivalentPrice()
                PLYPlanTags.YEARLY_AMOUNT.tag -> plan.yearlyEquivalentPrice()
                PLYPlanTags.DAYS_DURATION.tag -> plan.durationInDays()?.roundToInt()?.toString() ?: ""
                PLYPlanTags.WEEKS_DURATION.tag -> plan.durationInWeeks()?.roundToInt()?.toString() ?: ""
                PLYPlanTags.QUARTERS_DURATION.tag -> plan.durationInQuarters()?.roundToInt()?.toString() ?: ""
                PLYPlanTags.MONTHS_DURATION.tag -> plan.durationInMonths()?.roundToInt()?.toString() ?: ""
                PLYPlanTags.YEARS_DURATION.tag -> plan.durationInYears()?.roundToInt()?.toString() ?: ""
                // plan2 is the second resolved plan or else the first argument's plan, and may
                // still be null here.
                PLYPlanTags.PRICE_COMPARISON.tag -> plan.priceDifference(plan2)
                PLYPlanTags.PERCENTAGE_COMPARISON.tag -> plan.priceDifferencePercentage(plan2)
                PLYPlanTags.DISCOUNT_PERCENTAGE.tag -> plan.discountPercentage(plan2)
                PLYPlanTags.RAISE_PERCENTAGE.tag -> plan.raisePercentage(plan2)
                else -> "-"
            }
        }
    }
}
