package io.fenteno.storage.userSubscriptions

import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.Serializable

/**
 * On-disk aggregate of the user's subscription history. Serialised to JSON via
 * [PLYUserSubscriptionsStorage].
 */
@Serializable
data class PLYUserSubscriptions(
    val expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    val activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
)
