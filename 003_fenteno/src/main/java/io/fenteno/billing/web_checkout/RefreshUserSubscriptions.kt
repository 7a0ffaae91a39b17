package io.fenteno.billing.web_checkout

import io.fenteno.ext.Fenteno

/**
 * Forces a refresh of the user's subscriptions.
 */
internal suspend fun WebCheckoutManager.refreshUserSubscriptions() {
    // The returned subscriptions are discarded; only the forced refresh matters here.
    Fenteno.userSubscriptions(forceRefresh = true)
}
