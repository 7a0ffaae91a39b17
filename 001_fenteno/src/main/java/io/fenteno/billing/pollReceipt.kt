/*
 * Polls the backend for a receipt's validation status after emitting a ReceiptCreated event.
 * Before each fetch it waits the configured interval, and it handles each response on the main
 * thread. A shared counter limits the number of rounds; once the counter is spent, the timeout
 * path runs and the scope is cancelled.
 */
package io.fenteno.billing

import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ReceiptValidationManager.pollReceipt(scope: CoroutineScope, validator: ReceiptValidationManager.Validator) {
    val planVendorId = store.currentPurchase?.plan?.vendorId
    val offerVendorId = store.currentPurchase?.offer?.vendorId
    PLYEventManager.newEvent(
        PLYEvent.ReceiptCreated(
            planVendorId,
            offerVendorId,
            PLYSessionManager.lastPurchasedActionPresentation
        )
    )
    val pollingFrequency =
        PLYManager.storage.configuration.receiptStatusPollingFrequency
    val maxRetry =
        Ref.LongRef().also { it.element = PLYManager.storage.configuration.receiptValidationTimeout }

    while (scope.isActive && maxRetry.element > 0) {
        delay(TimeUnit.SECONDS.toMillis(pollingFrequency.toLong()))
        // The counter drops before the fetch, so the handler sees zero on the final round. For
        // example, with a timeout of 3 and a frequency of 2, requests go out after about 2, 4 and
        // 6 seconds.
        maxRetry.element--
        val response = PLYManager.network { fetchReceiptResponse(validator) }
        withContext(Dispatchers.Main) { handleReceiptResponse(response, validator, maxRetry) }
    }

    // All retries used up without a validated receipt
    if (maxRetry.element == 0L) {
        withContext(Dispatchers.Main) {
            handleReceiptTimeout(validator)
        }
        scope.cancel()
    }
}
