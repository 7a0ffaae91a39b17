/*
 * Serializable purchase response mapping JSON keys onto active subscriptions, expired
 * subscriptions and non-consumables, where any missing key yields an empty list.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PLYPurchaseResponse(
    @SerialName("active_subscriptions")
    val subscriptions: List<PLYSubscription> = emptyList(),

    @SerialName("expired_subscriptions")
    val expiredSubscriptions: List<PLYSubscription> = emptyList(),

    @SerialName("non_consumables")
    val nonConsumables: List<PLYNonConsumable> = emptyList(),
)
