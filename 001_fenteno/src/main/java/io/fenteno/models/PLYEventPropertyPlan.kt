/*
 * Builds a serializable record of a plan's store, pricing, intro-offer and free-trial data from a
 * PLYPlan and an optional offer id, taking store type and country from PLYStoreManager. Prices go
 * through formatPrice, which rounds them to two decimals before they are parsed back into Doubles.
 * The record can be turned into a JSON string or a map with PLYJsonProvider.json, and both
 * conversions return null instead of throwing.
 */
package io.fenteno.models

import io.fenteno.ext.DistributionType
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYStoreManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import java.text.NumberFormat
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Serial names give snake_case keys. Defaults apply when a field is missing on decoding; whether
 * they are written on encoding depends on the settings of PLYJsonProvider.json.
 */
@Serializable
data class PLYEventPropertyPlan(
    val type: String? = null,
    @SerialName("fenteno_plan_id")
    val fentenoPlanId: String?,
    val store: StoreType? = StoreType.GOOGLE_PLAY_STORE,
    @SerialName("store_country")
    val storeCountry: String? = null,
    @SerialName("store_product_id")
    val storeProductId: String? = null,
    @SerialName("price_in_customer_currency")
    val priceInCustomerCurrency: Double? = null,
    @SerialName("customer_currency")
    val customerCurrency: String? = null,
    val period: PLYPeriodUnit? = null,
    val duration: Int = 1,
    @SerialName("intro_price_in_customer_currency")
    val introPriceInCustomerCurrency: Double? = null,
    @SerialName("intro_period")
    val introPeriod: PLYPeriodUnit? = null,
    @SerialName("intro_duration")
    val introDuration: Int? = null,
    @SerialName("intro_cycles")
    val introCycles: Int? = null,
    @SerialName("has_free_trial")
    val hasFreeTrial: Boolean? = null,
    @SerialName("free_trial_period")
    val freeTrialPeriod: PLYPeriodUnit? = null,
    @SerialName("free_trial_duration")
    val freeTrialDuration: Int? = null,
    @SerialName("discount_referent")
    val discountReferent: String? = null,
    @SerialName("discount_percentage_comparison_to_referent")
    val discountPercentageComparisonToReferent: String? = null,
    @SerialName("discount_price_comparison_to_referent")
    val discountPriceComparisonToReferent: Double? = null,
    @SerialName("is_default")
    val isDefault: Boolean = false
) {
    fun toMap(): Map<String, Any?>? {
        return try {
            // Encodes to a string first, then parses it as a JSONObject so the toMap extension can
            // convert it. A Throwable from either step yields null.
            val json = PLYJsonProvider.json.encodeToString(this@PLYEventPropertyPlan)
            JSONObject(json).toMap()
        } catch (e: Throwable) { null }
    }
    fun toJson(): String? {
        // Any Throwable from encoding, not only serialization errors, results in null.
        return try { PLYJsonProvider.json.encodeToString(this) } catch (e: Throwable) { null }
    }

    companion object {
        /**
         * offerId picks the offer for the intro and free-trial fields. The intro price is set only
         * when plan.hasOfferPrice(offerId) is true, while the intro period, duration and cycles
         * are copied either way.
         */
        fun fromPlan(
            plan: PLYPlan,
            offerId: String?,
            isDefault: Boolean,
        ): PLYEventPropertyPlan = PLYEventPropertyPlan(
            type = plan.type?.let {
                // The when is used as a value, so it must cover every DistributionType case.
                // RENEWING_SUBSCRIPTION becomes "AUTO_RENEWING_SUBSCRIPTION", and the other cases
                // keep their own names.
                when (it) {
                    DistributionType.CONSUMABLE -> "CONSUMABLE"
                    DistributionType.NON_CONSUMABLE -> "NON_CONSUMABLE"
                    DistributionType.RENEWING_SUBSCRIPTION -> "AUTO_RENEWING_SUBSCRIPTION"
                    DistributionType.NON_RENEWING_SUBSCRIPTION -> "NON_RENEWING_SUBSCRIPTION"
                    DistributionType.UNKNOWN -> "UNKNOWN"
                }
            },
            fentenoPlanId = plan.vendorId,
            store = PLYStoreManager.getStoreType(),
            storeCountry = PLYStoreManager.getStoreCountry(),
            storeProductId = plan.productId,
            priceInCustomerCurrency = formatPrice(plan.amount())?.toDoubleOrNull(),
            customerCurrency = plan.currencyCode(),
            period = plan.period()?.unit,
            duration = plan.duration(),
            introPriceInCustomerCurrency = if (plan.hasOfferPrice(offerId)) formatPrice(plan.offerAmount(offerId))?.toDoubleOrNull() else null,
            introPeriod = plan.offerPeriod(offerId)?.unit,
            introDuration = plan.offerDuration(offerId),
            introCycles = plan.offerCycles(offerId),
            hasFreeTrial = plan.hasFreeTrial(offerId),
            freeTrialPeriod = plan.freeTrialPeriod(offerId)?.unit,
            freeTrialDuration = plan.freeTrialDuration(offerId),
            isDefault = isDefault,
        )

        // Rounds to at most two decimals in a form that parses back as a Double
        private fun formatPrice(price: Double): String? {
            val formatter = NumberFormat.getNumberInstance(Locale.US)
            formatter.isGroupingUsed = false
            formatter.minimumFractionDigits = 0
            // With a minimum of zero fraction digits, 4.999 rounds to "5", which parses as 5.0,
            // and 9.5 stays "9.5".
            formatter.maximumFractionDigits = 2
            // Keeps the leading zero, so 0.5 becomes "0.5" and not ".5".
            formatter.minimumIntegerDigits = 1
            return formatter.format(price)
        }
    }
}
