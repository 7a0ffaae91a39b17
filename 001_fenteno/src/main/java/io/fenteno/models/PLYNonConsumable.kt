/*
 * Holds a non-consumable purchase that kotlinx.serialization reads from snake_case JSON keys and
 * Android passes as a Parcelable, and flattens it into a map.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.StoreType
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYNonConsumable(
    @SerialName("id")
    val id: String? = null,

    @SerialName("store_type")
    val storeType: StoreType? = null,

    @SerialName("purchase_token")
    val purchaseToken: String? = null,

    @SerialName("plan_id")
    val planId: String? = null,

    @SerialName("content_id")
    val contentId: String? = null,

    @SerialName("environment")
    val environment: PLYEnvironment? = null,

    val plan: PLYPlan? = null
): Parcelable {

    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result["id"] = id
        result["purchaseToken"] = purchaseToken
        // Enums go in by name, so a null storeType or environment gives a null entry, not a
        // missing key.
        result["subscriptionSource"] = storeType?.name
        result["content_id"] = contentId
        result["environment"] = environment?.name
        // The plan key appears only when a plan exists, nested as its own map.
        if (plan != null) result["plan"] = plan.toMap()
        return result
    }
}
