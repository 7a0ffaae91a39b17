/*
 * Refreshes products from the store and rebuilds purchase state in a fixed order: refresh
 * products, handle pending purchases, load cached subscriptions, update expired ones and fetch
 * active ones. It then computes non-consumable state and offer eligibility before the auto import.
 * The two subscription steps are time-boxed, so a slow step is logged and skipped instead of
 * blocking the rest.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

suspend internal fun PLYProductsManager.fetchProductsFromStore() {
    val start = System.currentTimeMillis()
    // Check if store is available
    if (!PLYStoreManager.isStoreAvailable()) {
        PLYLogger.d("No store found, cancelling fetching products")
        return
    }

    // An empty product store while the session is not started triggers a re-init, and failures are
    // only logged so fetching still continues.
    if (PLYManager.storage.products.isEmpty() && !PLYSessionManager.sdkStarted) {
        PLYLogger.i("No products found, restarting sdk")
        try {
            PLYManager.init()
        } catch (ignore: Throwable) {
            PLYLogger.e("Unable to restart sdk", ignore)
        }
    }

    PLYLogger.d("Fetching products from Store ${PLYStoreManager.storeType}")
    if (coroutineContext.isActive) {
        refreshProducts()
        PLYLogger.d("Handling pending purchases")
        handlePendingPurchases()
        PLYLogger.d("Loading active and expired user subscriptions from cache")

        try {
            // A timeout cancels only this block, and the catch lets the sequence go on with
            // whatever was loaded.
            withTimeout(2.seconds) {
                PLYUserSubscriptionsStorage.loadUserSubscriptions()
            }
        } catch (_: TimeoutCancellationException) {
            PLYLogger.e("Loading user subscriptions is taking too long, cancelling it")
        }

        updateExpiredSubscription()

        // Throws if the caller's coroutine was cancelled during the previous steps, which skips
        // the remaining work and the duration log.
        coroutineContext.ensureActive()

        //  Fetch user active subscriptions only if needed
        try {
            PLYLogger.d("Fetching user active subscriptions if needed")
            withTimeout(5.seconds) {
                fetchUserSubscriptionsIfNeeded()
            }
        } catch (_: TimeoutCancellationException) {
            PLYLogger.e("Fetching user active subscriptions is taking too long, cancelling it")
        }

        coroutineContext.ensureActive()


        var nonConsumablesTokens = PLYStoreManager.getNonConsumablesPurchasesToken().toList()

        PLYSessionManager.hasNonConsumable  = nonConsumablesTokens.isNotEmpty()

        PLYSessionManager.setOfferEligibility()
        PLYLogger.d("Initialization done")
        autoImportIfNeeded(nonConsumablesTokens)
    }
    PLYLogger.internalLog("fetchProducts duration: ${System.currentTimeMillis() - start}ms")
}
