/*
 * Holds one plan's optional vendor, store product, base plan and offer identifiers plus a default
 * flag, readable from JSON and passable between Android components as a Parcelable.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, leaving that field null or
 * false.
 */
@Serializable
@Parcelize
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id")
    val planVendorId : String? = null,
    @SerialName("store_product_id")
    val storeProductId: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    @SerialName("offer_id")
    val storeOfferId: String? = null,
    @SerialName("offer_vendor_id")
    val offerVendorId : String? = null,
    @SerialName("default")
    val default : Boolean = false,
): Parcelable
