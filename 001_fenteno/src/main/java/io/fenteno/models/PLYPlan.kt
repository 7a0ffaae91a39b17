package io.fenteno.models

import android.os.Parcelable
import io.fenteno.R
import io.fenteno.common.plyPaywallString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Represents a subscription plan.
 *
 * @property name The name of the plan.
 * @property id The ID of the plan.
 * @property publicId The public ID of the plan.
 * @property vendorId The vendor ID of the plan.
 * @property productId The ID of the product.
 * @property basePlanId The ID of the base plan.
 * @property level The level of this plan.
 * @property amazonPeriod The Amazon App Store period for this plan.
 * @property type The distribution type of the plan.
 * @property isVisible True if this plan is visible to the user.
 * @property promoOffers The list of possible promotional offers related to this plan.
 *
 * @constructor Creates a new instance of [PLYPlan].
 *
 */
@Parcelize
@Serializable
data class PLYPlan(
    val name: String? = null,
    val id: String = "",
    @SerialName("public_id")
    val publicId: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    val store_product_id: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    val level: Int? = null,
    @SerialName("amazon")
    val amazonPeriod: AmazonPeriod? = null,
    @SerialName("distribution_type")
    val type: DistributionType? = DistributionType.UNKNOWN,
    @SerialName("is_visible")
    val isVisible: Boolean? = null,
    @SerialName("promo_offers")
    val promoOffers: List<PLYPromoOffer> = listOf(),
) : Parcelable {

    /**
     * The associated StoreProduct fetched from the store.
     */
    @Transient
    var storeProduct: StoreProduct? = null

    /**
     * The store product's id takes precedence over the serialized store_product_id.
     */
    val productId: String?
        get() = storeProduct?.productId() ?: store_product_id

    /**
     * Returns the promotional offer for the given promo offer vendor ID, or null if none.
     * @param offerVendorId The vendor ID of the promo offer.
     */
    fun getPromoOffer(offerVendorId: String): PLYPromoOffer? {
        // Matching is case-sensitive, and with duplicate vendor ids the first offer in the list
        // wins.
        return promoOffers.firstOrNull { it.vendorId.equals(offerVendorId, ignoreCase = false) }
    }

    /**
     * @return This plan localized full price.
     */
    fun localizedFullPrice(): String {
        // On the Amazon App Store the store's own price string is shown as is, instead of being
        // formatted from micros.
        val price = if (PLYStoreManager.storeType == StoreType.AMAZON_APP_STORE) {
            storeProduct?.price() ?: ""
        } else {
            localizedPrice()
        }
        // A blank period, for example with no store product, returns the price alone with no " / "
        // suffix.
        return if (localizedPeriod().isNotBlank()) {
            "$price / ${localizedPeriod()}"
        } else {
            price
        }
    }

    /**
     * @return This plan localized price.
     */
    fun localizedPrice(): String {
        val amount = amount()
        val currency = currency()
        return formatPrice(amount, currency)
    }

    /**
     * @return This plan localized period (i.e. "1 year").
     */
    fun localizedPeriod(): String {
        return period()?.toLocale() ?: ""
    }

    /**
     * @return This plan localized duration.
     */
    fun localizedDuration(): String {
        return period()?.toLocaleDuration() ?: ""
    }

    /**
     * @return This plan period.
     */
    fun period(): PLYProductPeriod? {
        return storeProduct?.period()
    }

    /**
     * @return This plan duration.
     */
    fun duration(): Int {
        // Defaults to 1 unit when the plan has no store period.
        return period()?.numberOfUnit ?: 1
    }

    /**
     * Deprecated. Use [hasOfferPrice] instead.
     */
    @Deprecated(
        "Use hasOfferPrice instead",
        replaceWith = ReplaceWith("hasOfferPrice")
    )
    fun hasIntroductoryPrice(offerId: String? = null): Boolean {
        return hasOfferPrice(offerId)
    }

    /**
     * @return True if this plan has an offer price, false otherwise.
     */
    fun hasOfferPrice(offerId: String? = null): Boolean {
        // An offer price exists only when the store reports at least one cycle. With no store
        // product this is false.
        return (storeProduct?.introductoryPriceCycles(offerId) ?: 0) > 0
    }

    /**
     * Deprecated. Use [localizedFullOfferPrice] instead.
     */
    @Deprecated(
        "Use localizedFullOfferPrice instead",
        replaceWith = ReplaceWith("localizedFullOfferPrice")
    )
    fun localizedFullIntroductoryPrice(offerId: String? = null): String {
        return localizedFullOfferPrice(offerId)
    }

    /**
     * @return This plan localized full offer price (i.e. "$0.99 / 1 year").
     */
    fun localizedFullOfferPrice(offerId: String? = null): String {
        // An offer price wins over a free trial. A trial with no offer price shows the localized
        // "free" string, which is empty when no context is available.
        return if (hasOfferPrice(offerId))
            "${localizedOfferPrice(true, offerId)} / ${localizedOfferPeriod(offerId)}"
        else if (hasFreeTrial(offerId))
            PLYManager.safeContext?.plyPaywallString(R.string.ply_price_free) ?: ""
        else
            ""
    }

    /**
     * Deprecated. Use [localizedOfferPrice] instead.
     */
    @Deprecated(
        "Use localizedOfferPrice instead",
        replaceWith = ReplaceWith("localizedOfferPrice")
    )
    fun localizedIntroductoryPrice(introOnly: Boolean = false, offerId: String? = null): String {
        return localizedOfferPrice(introOnly, offerId)
    }

    /**
     * @param offerOnly If true, return only the offer part without free trial
     * @return This plan localized offer price (i.e. "$0.99").
     */
    fun localizedOfferPrice(offerOnly: Boolean = false, offerId: String? = null): String {
        return if (hasOfferPrice(offerId))
            // Uses the store's own formatted offer string and falls back to the regular price when
            // it is missing.
            storeProduct?.introductoryPrice(offerId) ?: localizedPrice()
        else if (hasFreeTrial(offerId) && !offerOnly)
            formatPrice(0.0, currency())
        else
            localizedPrice()
    }

    /**
     * Deprecated. Use [offerAmount] instead.
     */
    @Deprecated("Use offerAmount instead", replaceWith = ReplaceWith("offerAmount"))
    fun introductoryAmount(offerId: String? = null): Double {
        return offerAmount(offerId)
    }

    /**
     * @return This plan offer amount (i.e. 0.99).
     */
    fun offerAmount(offerId: String? = null): Double {
        // Same micros conversion for the offer price. With no store product the result is 0.0.
        return (storeProduct?.introductoryPriceAmountMicros(offerId) ?: 0L).toDouble() / 1000000L.toDouble()
    }

    /**
     * Deprecated. Use [localizedOfferPeriod] instead.
     */
    @Deprecated(
        "Use localizedOfferPeriod instead",
        replaceWith = ReplaceWith("localizedOfferPeriod")
    )
    fun localizedIntroductoryPeriod(offerId: String? = null): String {
        return localizedOfferPeriod(offerId)
    }

    /**
     * @return This plan localized offer period (i.e. "1 year").
     */
    fun localizedOfferPeriod(offerId: String? = null): String {
        return if (hasOfferPrice(offerId))
            // Each fallback returns the regular period, so this method never returns null.
            offerPeriod(offerId)?.toLocale() ?: localizedPeriod()
        else if (hasFreeTrial(offerId))
            freeTrialPeriod(offerId)?.toLocale() ?: localizedPeriod()
        else
            localizedPeriod()
    }

    /**
     * Deprecated. Use [offerPeriod] instead.
     */
    @Deprecated("Use offerPeriod instead", replaceWith = ReplaceWith("offerPeriod"))
    fun introductoryPeriod(offerId: String? = null): PLYProductPeriod? {
        return offerPeriod(offerId)
    }

    /**
     * @return This plan offer period.
     */
    fun offerPeriod(offerId: String? = null): PLYProductPeriod? {
        return storeProduct?.introPeriod(offerId)
    }

    /**
     * Deprecated. Use [offerDuration] instead.
     */
    @Deprecated("Use offerDuration instead", replaceWith = ReplaceWith("offerDuration"))
    fun introductoryDuration(offerId: String? = null): Int {
        return offerDuration(offerId)
    }

    /**
     * @return This plan duration (i.e. "1").
     */
    fun offerDuration(offerId: String? = null): Int {
        return offerPeriod(offerId)?.numberOfUnit ?: 1
    }

    /**
     * Deprecated. Use [offerCycles] instead.
     */
    @Deprecated("Use offerCycles instead", replaceWith = ReplaceWith("offerCycles"))
    fun introductoryCycles(offerId: String? = null): Int {
        return offerCycles(offerId)
    }

    /**
     * @return This plan offer cycles.
     */
    fun offerCycles(offerId: String? = null): Int {
        // Defaults to 1 when there is no store product, so multiplying by the cycle count keeps
        // the offer amount instead of zeroing it.
        return storeProduct?.introductoryPriceCycles(offerId) ?: 1
    }

    /**
     * @return True if this plan has a free trial, false otherwise.
     */
    fun hasFreeTrial(offerId: String? = null): Boolean {
        return freeTrialPeriod(offerId) != null
    }

    /**
     * @return This plan localized trial duration (i.e. "1 month").
     */
    fun localizedTrialDuration(offerId: String? = null): String {
        return freeTrialPeriod(offerId)?.toLocaleDuration() ?: localizedDuration()
    }

    /**
     * @return This plan free trial period.
     */
    fun freeTrialPeriod(offerId: String? = null): PLYProductPeriod? {
        return storeProduct?.freePeriod(offerId)
    }

    /**
     * @return This plan free trial duration in period units.
     */
    fun freeTrialDuration(offerId: String? = null): Int? {
        return freeTrialPeriod(offerId)?.numberOfUnit
    }

    /**
     * Deprecated. Use [localizedOfferDuration] instead.
     */
    @Deprecated("Use localizedOfferDuration instead", replaceWith = ReplaceWith("localizedOfferDuration", "offerId"))
    fun localizedIntroductoryDuration(offerId: String? = null): String {
        return localizedOfferDuration(offerId)
    }

    /**
     * @return This plan localized offer duration (i.e. "3 months").
     */
    fun localizedOfferDuration(offerId: String? = null): String {
        // Passes the cycle count so the duration covers every cycle, not just one.
        return offerPeriod(offerId)?.toLocaleDuration(offerCycles(offerId)) ?: localizedDuration()
    }

    /**
     * @return This plan amount.
     */
    fun amount(offerId: String? = null): Double {
        // The store gives prices in micros: 9,990,000 becomes 9.99. With no store product the
        // amount is 0.0.
        return (storeProduct?.priceAmountMicros(offerId) ?: 0L).toDouble() / 1000000L
    }

    private fun currency(offerId: String? = null): Currency {
        // Falls back to USD when there is no store product. Currency.getInstance throws
        // IllegalArgumentException for a code it does not know.
        return Currency.getInstance(currencyCode() ?: "USD")
    }

    /**
     * @return The symbol of the currency (i.e "$").
     */
    fun currencySymbol(): String? {
        return currency().symbol
    }

    /**
     * @return The code of the currency (i.e "USD").
     */
    fun currencyCode(): String? {
        return storeProduct?.priceCurrencyCode()
    }

    /**
     * @return This plan daily equivalent price formatted (i.e. "$0.54").
     */
    fun dailyEquivalentPrice(): String {
        val period = storeProduct?.period() ?: return ""
        // Per-day price derived from the regular period. Returns an empty string when there is no
        // store period.
        val pricePerDay = amount() / period.numberOfDays()
        val currency = currency()
        return formatPrice(pricePerDay, currency)
    }

    /**
     * @return This plan weekly equivalent price formatted (i.e. "$0.54").
     */
    fun weeklyEquivalentPrice(): String {
        val period = storeProduct?.period() ?: return ""
        val pricePerWeek = amount() / period.numberOfDays() * 7
        val currency = currency()
        return formatPrice(pricePerWeek, currency)
    }

    /**
     * @return This plan quarterly equivalent price formatted (i.e. "$0.54").
     */
    fun quarterlyEquivalentPrice(): String {
        val period = storeProduct?.period() ?: return ""
        // 91.3125 is 365.25 / 4 days in a quarter. A price of 60 over 365.25 days gives 60 /
        // 365.25 * 91.3125 = 15.00 a quarter.
        val pricePerWeek = amount() / period.numberOfDays() * 91.3125
        val currency = currency()
        return formatPrice(pricePerWeek, currency)

    }

    /**
     * @return This plan monthly equivalent price formatted (i.e. "$0.54").
     */
    fun monthlyEquivalentPrice(): String {
        val period = storeProduct?.period() ?: return ""
        // 30.4375 is 365.25 / 12 days in a month. A price of 60 over 365.25 days gives 5.00 a
        // month.
        val pricePerWeek = amount() / period.numberOfDays() * 30.4375
        val currency = currency()
        return formatPrice(pricePerWeek, currency)
    }

    /**
     * @return This plan yearly equivalent price formatted (i.e. "$0.54").
     */
    fun yearlyEquivalentPrice(): String {
        val period = storeProduct?.period() ?: return ""
        val pricePerWeek = amount() / period.numberOfDays() * 365.25
        val currency = currency()
        return formatPrice(pricePerWeek, currency)
    }

    /**
     * @return The daily price of the offer, formatted.
     */
    fun offerDailyEquivalentPrice(offerId: String? = null): String {
        // Uses the offer period first, then the free trial period. Returns an empty string when
        // the plan has neither.
        val period = offerPeriod(offerId) ?: freeTrialPeriod(offerId) ?: return ""
        val pricePerDay = offerAmount(offerId) / period.numberOfDays()
        val currency = currency()
        return formatPrice(pricePerDay, currency)
    }

    /**
     * @return The weekly price of the offer, formatted.
     */
    fun offerWeeklyEquivalentPrice(offerId: String? = null): String {
        val period = offerPeriod(offerId) ?: freeTrialPeriod(offerId) ?: return ""
        val pricePerWeek = offerAmount(offerId) / period.numberOfDays() * 7
        val currency = currency()
        return formatPrice(pricePerWeek, currency)
    }

    /**
     * @return The monthly price of the offer, formatted.
     */
    fun offerMonthlyEquivalentPrice(offerId: String? = null): String {
        val period = offerPeriod(offerId) ?: freeTrialPeriod(offerId) ?: return ""
        val pricePerMonth = offerAmount(offerId) / period.numberOfDays() * 30.4375
        val currency = currency()
        return formatPrice(pricePerMonth, currency)
    }

    /**
     * @return The quarterly price of the offer, formatted.
     */
    fun offerQuarterlyEquivalentPrice(offerId: String? = null): String {
        val period = offerPeriod(offerId) ?: freeTrialPeriod(offerId) ?: return ""
        val pricePerQuarter = offerAmount(offerId) / period.numberOfDays() * 91.3125
        val currency = currency()
        return formatPrice(pricePerQuarter, currency)
    }

    /**
     * @return The yearly price of the offer, formatted.
     */
    fun offerYearlyEquivalentPrice(offerId: String? = null): String {
        val period = offerPeriod(offerId) ?: freeTrialPeriod(offerId) ?: return ""
        val pricePerYear = offerAmount(offerId) / period.numberOfDays() * 365.25
        val currency = currency()
        return formatPrice(pricePerYear, currency)
    }

    /**
     * @return This plan's duration in days.
     */
    fun durationInDays(): Double? {
        return period()?.numberOfDays()
    }

    /**
     * @return This plan intro's duration in days, or null if no intro period is set.
     */
    @Deprecated("use offerDurationInDays instead", replaceWith = ReplaceWith("offerDurationInDays"))
    fun introDurationInDays(offerId: String? = null): Double? {
        return offerDurationInDays(offerId)
    }

    /**
     * @return This plan offer's duration in days, or null if no offer period is set.
     */
    fun offerDurationInDays(offerId: String? = null): Double? {
        // The offer span counts all cycles, while a free trial is counted once. A 30-day offer
        // period with 3 cycles spans 90 days, if numberOfDays multiplies by the cycle count.
        return offerPeriod(offerId)?.numberOfDays(offerCycles(offerId))
            ?: freeTrialPeriod(offerId)?.numberOfDays()
    }

    /**
     * @return This plan's duration in weeks.
     */
    fun durationInWeeks(): Double? {
        return period()?.numberOfWeeks()
    }

    /**
     * @return This plan intro's duration in weeks, or null if no intro period is set.
     */
    @Deprecated("use offerDurationInWeeks instead", replaceWith = ReplaceWith("offerDurationInWeeks"))
    fun introDurationInWeeks(offerId: String? = null): Double? {
        return offerDurationInWeeks(offerId)
    }

    /**
     * @return This plan offer's duration in weeks, or null if no offer period is set.
     */
    fun offerDurationInWeeks(offerId: String? = null): Double? {
        return offerPeriod(offerId)?.numberOfWeeks(offerCycles(offerId))
            ?: freeTrialPeriod(offerId)?.numberOfWeeks()
    }

    /**
     * @return This plan's duration in months.
     */
    fun durationInMonths(): Double? {
        return period()?.numberOfMonths()
    }

    /**
     * @return This plan intro's duration in months, or null if no intro period is set.
     */
    @Deprecated("use offerDurationInMonths instead", replaceWith = ReplaceWith("offerDurationInMonths"))
    fun introDurationInMonths(offerId: String? = null): Double? {
        return offerDurationInMonths(offerId)
    }

    /**
     * @return This plan offer's duration in months, or null if no offer period is set.
     */
    fun offerDurationInMonths(offerId: String? = null): Double? {
        return offerPeriod(offerId)?.numberOfMonths(offerCycles(offerId))
            ?: freeTrialPeriod(offerId)?.numberOfMonths()
    }

    /**
     * @return This plan's duration in quarters.
     */
    fun durationInQuarters(): Double? {
        return period()?.numberOfQuarters()
    }

    /**
     * @return This plan intro's duration in quarters, or null if no intro period is set.
     */
    @Deprecated("use offerDurationInQuarters instead", replaceWith = ReplaceWith("offerDurationInQuarters"))
    fun introDurationInQuarters(offerId: String? = null): Double? {
        return offerDurationInQuarters(offerId)
    }

    /**
     * @return This plan offer's duration in quarters, or null if no offer period is set.
     */
    fun offerDurationInQuarters(offerId: String? = null): Double? {
        return offerPeriod(offerId)?.numberOfQuarters(offerCycles(offerId))
            ?: freeTrialPeriod(offerId)?.numberOfQuarters()
    }

    /**
     * @return This plan's duration in years.
     */
    fun durationInYears(): Double? {
        return period()?.numberOfYears()
    }

    /**
     * @return This plan intro's duration in years, or null if no intro period is set.
     */
    @Deprecated("use offerDurationInYears instead", replaceWith = ReplaceWith("offerDurationInYears"))
    fun introDurationInYears(offerId: String? = null): Double? {
        return offerDurationInYears(offerId)
    }

    /**
     * @return This plan offer duration in years, or null if no offer period is set.
     */
    fun offerDurationInYears(offerId: String? = null): Double? {
        return offerPeriod(offerId)?.numberOfYears(offerCycles(offerId))
            ?: freeTrialPeriod(offerId)?.numberOfYears()
    }

    /**
     * @return The equivalent price difference between this plan and the given one, formatted.
     */
    fun priceDifference(otherPlan: PLYPlan?): String {
        // Besides formatting, this records this plan, the other plan and the difference on
        // PLYEvent as the discount reference.
        val pair = calculatePriceDifferences(otherPlan) ?: return "-"
        val (priceDiff) = pair
        otherPlan?.let {
            PLYEvent.Companion.setDiscountPriceReferentToPlan(this, it, priceDiff)
        }

        return formatPrice(priceDiff, currency())
    }

    /**
     * @return The equivalent price difference percentage between this plan and the given one, formatted.
     */
    fun priceDifferencePercentage(otherPlan: PLYPlan?): String {
        val pair = calculatePriceDifferences(otherPlan) ?: return "-"
        val (priceDiff, adjustedOtherAmount) = pair

        // Math.rint rounds halves to the even neighbour, so 12.5 becomes 12 and 13.5 becomes 14.
        // "%.0f" then prints no decimals in the default locale.
        val priceDiffPercentage = Math.rint(priceDiff * 100 / adjustedOtherAmount)
        return String.format("%.0f%%", priceDiffPercentage)
    }

    /**
     * @return The price difference between this plan and the given one as a percentage, formatted.
     */
    fun discountPercentage(otherPlan: PLYPlan?): String {
        val pair = calculatePriceDifferences(otherPlan) ?: return "-"
        val (priceDiff, adjustedOtherAmount) = pair

        // Divides by the larger of the two amounts, so a non-negative price gives at most 100%.
        // For 60 against an adjusted 120: 60 * 100 / 120 = 50%. With the plans swapped, the result
        // is still 50%.
        val priceDiffPercentage = Math.rint(priceDiff * 100 / adjustedOtherAmount.coerceAtLeast(amount()))
        return String.format("%.0f%%", priceDiffPercentage)
            .also {
                otherPlan?.let { plan ->
                    PLYEvent.Companion.setDiscountPercentageReferentToPlan(this, plan, it)
                }
            }
    }

    /**
     * @return The price difference between this plan and the given one as a percentage, formatted.
     */
    fun raisePercentage(otherPlan: PLYPlan?): String {
        val pair = calculatePriceDifferences(otherPlan) ?: return "-"
        val (priceDiff, adjustedOtherAmount) = pair

        // Divides by the smaller of the two amounts, so the increase is measured from the cheaper
        // plan. For 60 against 120: 60 * 100 / 60 = 100%.
        val priceDiffPercentage = Math.rint(priceDiff * 100 / adjustedOtherAmount.coerceAtMost(amount()))
        return String.format("%.0f%%", priceDiffPercentage)
    }

    /**
     * Deprecated. Use [offerPriceComparison] instead.
     */
    @Deprecated("use offerPriceComparison instead", replaceWith = ReplaceWith("offerPriceComparison"))
    fun introPriceComparison(offerId: String? = null): String {
        return offerPriceComparison(offerId)
    }

    /**
     * Compute the comparison price between this intro-able and this plan.
     */
    fun offerPriceComparison(offerId: String? = null, otherPlan: PLYPlan? = null): String {
        // With no other plan given, the offer is compared against this plan's own regular price.
        val plan = otherPlan ?: this

        // Returns "-" when the reference plan has no store period, since there is then no per-day
        // price to compare against.
        val regularPeriod = plan.period() ?: return "-"
        val regularPeriodDays = regularPeriod.numberOfDays()

        val offerPeriodDays = offerDurationInDays(offerId)

        // Both branches give a price per day. With an offer, the total offer cost across all
        // cycles is spread over the full offer span. Without one, this plan's regular per-day
        // price is used.
        val offerTotalPrice = if (offerPeriodDays != null) {
            ((this.offerAmount(offerId) * this.offerCycles(offerId)) / offerPeriodDays)
        } else {
            // Falls back to the reference plan's period length when this plan has no period of its
            // own.
            this.amount() / (this.period()?.numberOfDays() ?: regularPeriodDays)
        }
        val regularTotalPrice = plan.amount() / regularPeriodDays

        // The per-day saving is multiplied by the offer span. Regular 9.99 per 30 days (0.333 a
        // day) against an offer of 0.99 for 3 cycles over 90 days (0.033 a day): (0.333 - 0.033) *
        // 90 = 27.00, which is the same as 3 * 9.99 - 3 * 0.99.
        return ((regularTotalPrice - offerTotalPrice) * (offerPeriodDays ?: this.period()?.numberOfDays() ?: regularPeriodDays)).let {
            formatPrice(it, this.currency())
        }
    }

    /**
     * Deprecated. Use [offerDiscountPercentage] instead.
     */
    @Deprecated("use offerDiscountPercentage instead", replaceWith = ReplaceWith("offerDiscountPercentage"))
    fun introDiscountPercentage(offerId: String? = null): String {
        return offerDiscountPercentage(offerId)
    }

    /**
     * Compute the difference in percentage between this intro-able and this plan.
     */
    fun offerDiscountPercentage(offerId: String? = null, otherPlan: PLYPlan? = null): String {
        val plan = otherPlan ?: this
        val regularPeriod = plan.period() ?: return "-"
        val regularPeriodDays = regularPeriod.numberOfDays()

        val offerPeriodDays = offerDurationInDays(offerId)

        val offerTotalPrice = if (offerPeriodDays != null) {
            this.offerAmount(offerId) * this.offerCycles(offerId) / offerPeriodDays
        } else {
            this.amount() / (this.period()?.numberOfDays() ?: regularPeriodDays)
        }
        val regularTotalPrice = plan.amount() / regularPeriodDays

        // Percentage saved per day. With the numbers above, 100 - 0.033 * 100 / 0.333 = 90%.
        return (Math.rint(100 - (offerTotalPrice * 100) / regularTotalPrice)).let {
            String.format("%.0f%%", it)
        }
    }

    @Deprecated("use isEligibleToOffer instead", replaceWith = ReplaceWith("isEligibleToOffer"))
    fun isEligibleToIntroOffer(offerId: String? = null): Boolean {
        return isEligibleToOffer(offerId)
    }

    /**
     * @return True if this plan has an offer price or a free trial for the given offer.
     */
    fun isEligibleToOffer(storeOfferId: String? = null): Boolean {
        return hasOffer(storeOfferId)
    }

    fun getSubscriptionOffer(storeOfferId: String? = null): PLYSubscriptionOffer? {
        return PLYStoreManager.getSubscriptionOffer(this, storeOfferId)
    }

    @Deprecated("use hasOffer instead", replaceWith = ReplaceWith("hasOffer"))
    fun hasIntroOffer(offerId: String? = null): Boolean {
        return hasOffer(offerId)
    }

    /**
     * Counts as an offer when there is either an offer price or a free trial.
     */
    internal fun hasOffer(offerId: String? = null): Boolean {
        return hasOfferPrice(offerId) || hasFreeTrial(offerId)
    }

    fun offerType(offerId: String? = null): PLYOfferType {
        return when {
            // An offer id counts as promotional only when that id actually has an offer price or a
            // free trial. Otherwise the default offer (null id) is checked and, if present,
            // reported as an intro offer.
            offerId != null && hasOffer(offerId) -> PLYOfferType.PROMOTIONAL_OFFER
            hasOffer(null) -> PLYOfferType.INTRO_OFFER
            else -> PLYOfferType.NONE
        }
    }

    /**
     * Currency and locale are set separately: the symbol follows the plan's currency, while digit
     * grouping and symbol position follow the device locale.
     */
    internal fun formatPrice(price: Double, currency: Currency): String {
        val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
        formatter.currency = currency
        formatter.roundingMode = RoundingMode.HALF_UP
        // Allows zero to two decimals with HALF_UP rounding, so 5.0 prints as "$5" and 9.999
        // prints as "$10" in a US locale.
        formatter.minimumFractionDigits = 0
        formatter.maximumFractionDigits = 2
        formatter.minimumIntegerDigits = 1
        // Some locales separate the amount and the symbol with a non-breaking space, and this line
        // turns it into a plain space.
        return formatter.format(price).replace("\u00A0", " ")
    }

    /**
     * This method compute the difference between 2 plans.
     * The returned values are :
     *  - Price difference,
     *  - The price of the other plan in the same time scale as this plan
     */
    private fun calculatePriceDifferences(otherPlan: PLYPlan?): Pair<Double, Double>? {
        // A null other plan makes every caller return "-".
        otherPlan ?: return null
        // Picks the time scale used for both plans: this plan's period, else the other plan's,
        // else MONTHLY when neither has a store product. If only the other plan has a period, both
        // scales match and no rescaling happens.
        val otherPeriod = this.period() ?: otherPlan.period() ?: PLYProductPeriod.MONTHLY
        val oldPeriod = otherPlan.period() ?: otherPeriod
        val oldDailyAmount = otherPlan.amount() / oldPeriod.numberOfDays()
        // Rescales the other plan's price to this plan's period through a per-day price. A price
        // of 10 over 30 days, moved to a 360-day period, becomes 10 / 30 * 360 = 120.
        val adjustedOtherAmount = oldDailyAmount * otherPeriod.numberOfDays()

        // The absolute value drops the sign, so the difference is never negative. Whether it reads
        // as a saving or an increase depends on which caller formats it.
        val priceDiff = Math.abs(this.amount() - adjustedOtherAmount)
        return priceDiff to adjustedOtherAmount
    }

    /**
     * Deprecated. Use [offerDurationForTag] instead.
     */
    @Deprecated("use offerDurationForTag instead", replaceWith = ReplaceWith("offerDurationForTag"))
    fun introDurationForTag(offerId: String? = null): String {
        return offerDurationForTag(offerId)
    }

    internal fun offerDurationForTag(offerId: String? = null): String {
        // Same precedence as the price tags: an offer price's duration first, then the trial
        // duration, then the regular period.
        return if (this.hasOfferPrice(offerId))
            localizedOfferDuration(offerId)
        else if (this.hasFreeTrial(offerId))
            this.localizedTrialDuration(offerId) // return intro duration
        else
            this.localizedPeriod()
    }

    /**
     * Deprecated. Use [offerPriceForTag] instead.
     */
    @Deprecated("use offerPriceForTag instead", replaceWith = ReplaceWith("offerPriceForTag"))
    fun introPriceForTag(offerId: String? = null): String {
        return offerPriceForTag(offerId)
    }

    internal fun offerPriceForTag(offerId: String? = null): String {
        return when {
            // An offer price shows the full offer string, and a trial alone shows "free", which is
            // empty when no context is available.
            this.hasOfferPrice(offerId) -> this.localizedFullOfferPrice(offerId) // return intro price
            this.hasFreeTrial(offerId) -> PLYManager.safeContext?.plyPaywallString(R.string.ply_price_free) ?: ""
            else -> this.localizedFullPrice()
        }
    }

    fun toMap(): Map<String, Any?> {
        // The intro* and offer* keys carry identical values, so readers of either name get the
        // same data. Every entry uses the default offer, with a null offer id.
        return hashMapOf(
            "vendorId" to this.vendorId,
            "productId" to this.productId,
            "name" to this.name,
            "type" to this.type?.name,
            "amount" to this.amount(),
            "localizedAmount" to this.localizedPrice(),
            "currencyCode" to this.currencyCode(),
            "currencySymbol" to this.currencySymbol(),
            "price" to this.localizedFullPrice(),
            "period" to this.localizedPeriod(),
            "hasIntroductoryPrice" to this.hasOfferPrice(),
            "introPrice" to this.localizedFullOfferPrice(),
            "introAmount" to this.offerAmount(),
            "introDuration" to this.localizedOfferDuration(),
            "introPeriod" to this.localizedOfferPeriod(),
            "hasOfferPrice" to this.hasOfferPrice(),
            "offerPrice" to this.localizedFullOfferPrice(),
            "offerAmount" to this.offerAmount(),
            "offerDuration" to this.localizedOfferDuration(),
            "offerPeriod" to this.localizedOfferPeriod(),
            "hasFreeTrial" to this.hasFreeTrial(),
        )
    }

    fun sameBasePlan(other: String?): Boolean {
        // A plan with no base plan id matches any base plan, including null.
        return basePlanId == null || basePlanId == other
    }
}
