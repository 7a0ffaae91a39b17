/*
 * Represents one store subscription record that is read from JSON, whose snake_case keys are
 * mapped to the properties, and passed between Android components as a Parcelable. The plan
 * property is Transient, so JSON never fills it and it stays null unless code sets it. Helpers
 * turn nextRenewalAt into a Date and a localized string, find the matching product and plan in
 * PLYProductsManager through planId, and flatten the fields into a map.
 */
package io.fenteno.models

import android.content.Context
import android.os.Parcelable
import android.text.format.DateFormat
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYProductsManager
import io.fenteno.views.fentenoDateFormat
import java.util.Date
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so JSON missing a key still decodes: offerType falls back to NONE,
 * the revenue and duration counts fall back to zero, and the rest fall back to null.
 */
@Serializable
@Parcelize
data class PLYSubscription(
    val id: String? = null,
    @SerialName("store_type")
    val storeType: StoreType? = null,
    @SerialName("purchase_token")
    val purchaseToken: String? = null,
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("cancelled_at")
    val cancelledAt: String? = null,
    @SerialName("next_renewal_at")
    val nextRenewalAt: String? = null,
    @SerialName("original_purchased_at")
    val originalPurchasedAt: String? = null,
    @SerialName("purchased_at")
    val purchasedAt: String? = null,
    @SerialName("offer_type")
    val offerType: PLYOfferType? = PLYOfferType.NONE,
    val environment: PLYEnvironment? = null,
    @SerialName("store_country")
    val storeCountry: String? = null,
    @SerialName("is_family_shared")
    val isFamilyShared: Boolean? = null,
    @SerialName("content_id")
    val contentId: String? = null,
    @SerialName("offer_identifier")
    val offerIdentifier: String? = null,
    @SerialName("subscription_status")
    val subscriptionStatus: PLYSubscriptionStatus? = null,
    @SerialName("cumulated_revenues_in_usd")
    val cumulatedRevenuesInUSD: Double = 0.0,
    @SerialName("subscription_duration_in_days")
    val subscriptionDurationInDays: Int = 0,
    @SerialName("subscription_duration_in_weeks")
    val subscriptionDurationInWeeks: Int = 0,
    @SerialName("subscription_duration_in_months")
    val subscriptionDurationInMonths: Int = 0,
    @Transient
    val plan: PLYPlan? = null
) : Parcelable {

    /**
     * @suppress
     */
    val renewalDate: Date?
        get() = try {
            // This is a computed getter, so it parses the string again on every access; any
            // Throwable thrown while parsing is caught below.
            fentenoDateFormat().parse(nextRenewalAt)
        } catch (failure: Throwable) {
            // A parse failure is logged only at DEBUG level, and the getter returns null instead
            // of throwing.
            PLYLogger.internalLog("Unable to get renewal date", failure, LogLevel.DEBUG)
            null
        }

    /**
     * @suppress
     */
    fun getFormattedRenewalDate(context: Context): String = renewalDate?.let {
        // The date uses the medium format for the context's locale; when renewalDate is null,
        // orEmpty makes the result an empty string.
        DateFormat.getMediumDateFormat(context).format(it)
    }.orEmpty()

    /**
     * @suppress
     */
    suspend fun getProduct(): PLYProduct? = PLYProductsManager.allProducts(false).find {
        // A product matches if any of its plans has an id equal to planId; the first match is
        // returned, or null if none match.
        it.plans.any { it.id == planId }
    }

    /**
     * @suppress
     */
    suspend fun getPlan(): PLYPlan? = getProduct()?.plans?.find {
        // This calls getProduct, which fetches allProducts again, and then picks the plan within
        // that product; it returns null when no product matches.
        it.id == planId
    }

    /**
     * @suppress
     */
    fun toMap(): Map<String, Any?> {
        val subscription = this
        // Enum fields are stored by name, and null fields are still put as keys with null values.
        return hashMapOf<String, Any?>().apply {
            put("id", subscription.id)
            put("purchaseToken", subscription.purchaseToken)
            put("subscriptionSource", subscription.storeType?.name)
            put("nextRenewalDate", subscription.nextRenewalAt)
            put("cancelledDate", subscription.cancelledAt)

            put("original_purchased_at", subscription.originalPurchasedAt)
            put("purchased_at", subscription.purchasedAt)
            put("offer_type", subscription.offerType?.name)
            put("environment", subscription.environment?.name)
            put("store_country", subscription.storeCountry)
            put("is_family_shared", subscription.isFamilyShared)
            put("content_id", subscription.contentId)
            put("offer_identifier", subscription.offerIdentifier)

            put("subscription_status", subscription.subscriptionStatus?.name)
            put("cumulated_revenues_in_usd", subscription.cumulatedRevenuesInUSD)
            put("subscription_duration_in_days", subscription.subscriptionDurationInDays)
            put("subscription_duration_in_weeks", subscription.subscriptionDurationInWeeks)
            put("subscription_duration_in_months", subscription.subscriptionDurationInMonths)

            // Unlike the other keys, plan is added only when it is non-null, and it is stored as
            // its own nested map.
            subscription.plan?.let { put("plan", it.toMap()) }
        }
    }
}
