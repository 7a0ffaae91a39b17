package io.fenteno.billing

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt

import kotlinx.coroutines.CoroutineScope

/**
 * Connector-specific hooks for [ReceiptPollEngine]. Each method maps to one
 * `validationStatus` branch of the engine.
 *
 * All callbacks are `suspend`. The engine invokes the receipt callbacks and [onTimeout] inside a
 * `withContext(Dispatchers.Main)` block.
 */
internal interface ReceiptPollListener {
    /** [PLYReceiptStatus.COMPLETED]. */
    suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?)

    /** [PLYReceiptStatus.FAILED]. */
    suspend fun onFailed(receipt: PLYReceipt)

    /** [PLYReceiptStatus.PENDING]. */
    suspend fun onPending(receipt: PLYReceipt)

    /** [PLYReceiptStatus.TRANSMITTING] — non-terminal, loop continues. */
    suspend fun onTransmitting(receipt: PLYReceipt)

    /** Any other status, or no status at all. */
    suspend fun onAbsent(receipt: PLYReceipt)

    /** Retry budget exhausted without reaching a terminal status. */
    suspend fun onTimeout()
}
