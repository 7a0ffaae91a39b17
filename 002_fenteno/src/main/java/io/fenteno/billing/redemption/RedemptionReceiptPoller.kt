package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollListener
import kotlinx.coroutines.CoroutineScope

/**
 * Polls a store receipt id for the redemption outcome.
 */
internal interface RedemptionReceiptPoller {
    /**
     * Outcomes reach listener; the call itself returns nothing.
     */
    suspend fun poll(receiptId: String, listener: ReceiptPollListener, scope: CoroutineScope)
}
