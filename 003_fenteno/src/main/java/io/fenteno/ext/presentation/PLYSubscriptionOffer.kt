/*
 * Parcelable subscription offer in which only subscriptionId is required; the other three ids
 * default to null.
 */
package io.fenteno.ext.presentation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
public data class PLYSubscriptionOffer(
    val subscriptionId: String,
    val basePlanId: String? = null,
    val offerToken: String? = null,
    val offerId: String? = null,
) : Parcelable {

    /**
     * Keys match the property names, and null values are kept rather than dropped.
     */
    public fun toMap(): Map<String, String?> = mapOf(
        "subscriptionId" to subscriptionId,
        "basePlanId" to basePlanId,
        "offerToken" to offerToken,
        "offerId" to offerId,
    )
}
