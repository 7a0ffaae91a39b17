/*
 * Reports a receipt validation that ran out of polling attempts. It logs a warning, emits a
 * ReceiptFailed event with the timeout error, and moves the store into the failed state that
 * matches the validator's kind of operation.
 */
package io.fenteno.billing

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError

internal fun ReceiptValidationManager.handleReceiptTimeout(
    validator: ReceiptValidationManager.Validator
) {
    PLYLogger.w("Receipt validation timeout")

    val planVendorId = store.currentPurchase?.plan?.vendorId
    PLYEventManager.newEvent(
        PLYEvent.ReceiptFailed(
            PLYError.ReceiptValidationTimeOut,
            planVendorId,
            PLYSessionManager.lastPurchasedActionPresentation
        )
    )

    // A restoration failure carries the validator's silent flag, while a purchase failure takes no
    // arguments.
    if (validator.isRestoration) {
        // In case of a restoration
        store.updateState(
            State.RestorationFailed(validator.isSilent).apply {
                error = PLYError.ReceiptValidationTimeOut
            }
        )
    } else {
        // In case of a purchase
        store.updateState(
            State.PurchaseFailed.apply {
                error = PLYError.ReceiptValidationTimeOut
            }
        )
    }
}
