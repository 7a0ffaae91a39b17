package io.fenteno.billing

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the on-device subscription/entitlement state from a `check-receipt` purchases payload.
 *
 * The session storage is cleared first. When [purchases] carries any subscriptions, non-consumables
 * or expired subscriptions, they are staged into [PLYUserSubscriptionsStorage]; otherwise a
 * `Fenteno.userSubscriptions()` refresh is requested.
 */
internal suspend fun CoroutineScope.refreshEntitlementsFromReceipt(purchases: PLYPurchaseResponse?) {
    // Cleared first so entries from an earlier session never survive, including when the payload
    // is empty and nothing is staged.
    PLYSessionManager.clearStorage()
    if (purchases != null &&
        (purchases.subscriptions.isNotEmpty() || purchases.nonConsumables.isNotEmpty() || purchases.expiredSubscriptions.isNotEmpty())
    ) {
        val subs = purchases.toSubscriptionData()
        val expired = purchases.toExpiredSubscriptionData()
        // Active and expired lists both come from the same payload and are written together, so
        // storage never mixes two responses.
        PLYUserSubscriptionsStorage.setActiveSubscriptions(subs)
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(expired)
    } else {
        // Absent/empty payload: nothing to stage, so ask for the user subscriptions instead.
        Fenteno.userSubscriptions(true)
    }
}
