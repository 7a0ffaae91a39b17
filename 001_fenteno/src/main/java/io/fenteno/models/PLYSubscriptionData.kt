/*
 * Groups a subscription, plan and product into one serializable, parcelable value.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYSubscriptionData(
    val data: PLYSubscription,
    val plan: PLYPlan,
    val product: PLYProduct
): Parcelable {
    /**
     * Each call returns a new HashMap keyed data, plan and product, holding each part's own
     * toMap() result.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf<String, Any>().apply {
            put("data", data.toMap())
            put("plan", plan.toMap())
            put("product", product.toMap())
        }
    }
}
