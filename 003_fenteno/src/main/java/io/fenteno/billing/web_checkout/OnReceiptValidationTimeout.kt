/*
 * Runs the timeout steps in a fixed order: it logs a warning, posts a receipt failure tied to the
 * last purchased presentation, marks the purchase as failed, and then posts the web checkout
 * timeout event.
 */
package io.fenteno.billing.web_checkout

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYWebCheckoutProvider
import kotlinx.coroutines.Job

/**
 * Emits receipt-failure and timeout events and sets the purchase state to failed once receipt
 * validation has timed out.
 */
internal suspend fun WebCheckoutManager.onReceiptValidationTimeout(
    provider: PLYWebCheckoutProvider,
    redirectUrlString: String,
): Job {
    PLYLogger.w("Receipt validation timeout")
    PLYEventManager.newEvent(
        PLYEvent.ReceiptFailed(
            PLYError.ReceiptValidationTimeOut,
            null,
            PLYSessionManager.lastPurchasedActionPresentation
        )
    )
    // The timeout error is set on State.PurchaseFailed before it is passed, so the state carries
    // the reason.
    PLYStoreManager.updateState(
        State.PurchaseFailed.apply { this.error = PLYError.ReceiptValidationTimeOut }
    )
    // Only this second event's Job is returned, so joining it does not wait on the receipt failure
    // event.
    return PLYEventManager.newEvent(
        PLYEvent.WebCheckoutTimedOut(
            provider = provider.name,
            url = redirectUrlString,
            message = "Receipt validation timeout"
        )
    )
}
