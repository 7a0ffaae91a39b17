/*
 * Optional identifiers of a promo offer, serialized under snake_case JSON keys and Parcelable so
 * it can be put in Android bundles.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYPromoOffer(
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
    @SerialName("public_id") val publicId: String? = null
): Parcelable
