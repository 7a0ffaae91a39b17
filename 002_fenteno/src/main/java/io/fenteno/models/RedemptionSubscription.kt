/*
 * Holds one subscription record mapped by kotlinx.serialization to snake_case JSON keys.
 */
package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when a key is absent, and with default Json settings fields
 * still null are omitted when encoding.
 */
@Serializable
data class RedemptionSubscription(
    @SerialName("public_id")
    val publicId: String? = null,
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("store_type")
    val storeType: StoreType? = null,
    @SerialName("subscription_status")
    val subscriptionStatus: PLYSubscriptionStatus? = null,
    @SerialName("environment")
    val environment: PLYEnvironment? = null
)
