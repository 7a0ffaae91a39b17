/*
 * Holds a product and its plans, decoded from JSON with conditions taken from the "android" key,
 * sendable as a Parcelable, and flattened to a map by toMap.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYProduct(
    val id: String,
    @SerialName("vendor_id")
    val vendorId: String,
    @SerialName("public_id")
    val publicId: String? = null,
    val name: String? = null,
    val icon: PLYImage? = null,
    val plans: List<PLYPlan> = emptyList(),
    @SerialName("android")
    val conditions: PLYConditions? = null
) : Parcelable {
    /**
     * Conditions become only their terms, or null; each plan becomes its own map.
     */
    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "id" to id,
            "name" to name,
            "vendorId" to vendorId,
            "publicId" to publicId,
            "conditions" to conditions?.terms,
            "plans" to plans.map { it.toMap() }
        )
    }
}
