/*
 * Suspends while PLYStoreManager handles pending purchases; nothing else runs here.
 */
package io.fenteno.managers

internal suspend fun handlePendingPurchases() {
    PLYStoreManager.handlePendingPurchases()
}
