/*
 * Starts a one-time import of the user's existing subscription and non-consumable purchases, gated
 * by configuration, a retry count and a minimum interval since the last try. Success is recorded
 * by a result handler installed before synchronizing, which marks the import done and clears both
 * handlers.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils

internal suspend fun autoImportIfNeeded(nonConsumablesTokens: List<String>) {
    if (
        PLYManager.storage.configuration.autoImport &&
        !PLYManager.storage.autoImportDone
    ) {
        // Stops only once the stored count exceeds the limit, so with a limit of 2, attempts still
        // run at counts 0, 1 and 2.
        if (PLYManager.storage.autoImportRetryCount > PLYManager.storage.configuration.autoImportRetryCount) return

        val lastTryElapsedTime = PLYManager.storage.autoImportRetryDate
            ?.let { DateUtils.toEpoch(it) }
            ?.let { DateUtils.intervalInSecondsSinceNow(it) }
        lastTryElapsedTime?.let {
            if (lastTryElapsedTime < PLYManager.storage.configuration.autoImportRetryTimeThreshold) return
        }

        // Check if user currently holds subscription or non-consumable purchases
        val tokens = PLYStoreManager.getSubscriptionsPurchasesToken() + nonConsumablesTokens
        // With no tokens there is nothing to import, so it is marked done and never retried.
        if (tokens.isEmpty()) {
            PLYLogger.d("Auto import cancel since user is not a subscriber")
            PLYManager.storage.autoImportDone = true
            return
        }

        PLYManager.storage.autoImportRetryCount += 1
        PLYManager.storage.autoImportRetryDate =
            DateUtils.getCurrentDate()
        PLYStoreManager.synchronizeResultHandler = {
            PLYManager.storage.autoImportDone = true
            PLYStoreManager.synchronizeResultHandler = null
            PLYStoreManager.synchronizeErrorHandler = null
        }
        PLYStoreManager.synchronizeErrorHandler = {
            PLYProductsManager.autoImportError(it)
        }

        PLYLogger.d("Start auto import of user subscriptions")
        PLYStoreManager.synchronizePurchases(true) {
            it?.let {
                PLYProductsManager.autoImportError(it)
            }
        }
    }
}
