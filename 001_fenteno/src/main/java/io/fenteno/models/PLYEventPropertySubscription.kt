/*
 * Holds the plan and product vendor ids of a subscription as event properties and renders them as
 * a JSON string or a map; both come from the same serialized form and yield null on any error.
 */
package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

@Serializable
data class PLYEventPropertySubscription(
    @SerialName("plan")
    val plan: String? = null,
    @SerialName("product")
    val product: String? = null
) {

    fun toMap(): Map<String,Any?>? {
        return try {
            // Round-trips through the JSON string so the map keys match the serial names "plan"
            // and "product".
            JSONObject(PLYJsonProvider.json.encodeToString(this)).toMap()
        }
        catch (_: Throwable) {
            null
        }
    }

    fun toJson(): String? {
        return try {
            PLYJsonProvider.json.encodeToString(this)
        }
        catch (_: Throwable) {
            null
        }
    }

    companion object {

        /**
         * Maps each subscription one-to-one, keeping list order; an empty input gives an empty
         * list.
         */
        fun listFrom(list: List<PLYSubscriptionData>): List<PLYEventPropertySubscription> {
            return list.map {
                PLYEventPropertySubscription(
                    plan = it.plan.vendorId,
                    product = it.product.vendorId
                )
            }
        }
    }

    override fun toString(): String {
        return "PLYEventPropertySubscription(plan=$plan, product=$product)"
    }

}
