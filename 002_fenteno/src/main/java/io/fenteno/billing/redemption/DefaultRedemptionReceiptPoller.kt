package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.managers.PLYManager

import kotlinx.coroutines.CoroutineScope

/**
 * [RedemptionReceiptPoller] that reuses the shared [ReceiptPollEngine] with the configured polling
 * frequency and receipt validation timeout, checking the receipt status through the `network`
 * wrapper of [PLYManager].
 */
internal class DefaultRedemptionReceiptPoller : RedemptionReceiptPoller {

    override suspend fun poll(
        receiptId: String,
        listener: ReceiptPollListener,
        scope: CoroutineScope,
    ) {
        // A new engine for each call; frequency and timeout are read from the configuration at
        // call time.
        ReceiptPollEngine(
            frequencySeconds = PLYManager.configuration.receiptStatusPollingFrequency,
            timeoutRetries = PLYManager.configuration.receiptValidationTimeout,
            checkReceipt = {
                PLYManager.network {
                    // Given as a lambda, so the engine can send a fresh request for the same
                    // receiptId on each attempt.
                    PLYManager.apiService.checkReceipt(receiptId)
                }
            },
            listener = listener,
        ).poll(scope)
    }
}
