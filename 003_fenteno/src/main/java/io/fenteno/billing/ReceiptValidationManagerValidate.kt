/*
 * Validates a new or restored purchase. The receipt is filled in from the current purchase's
 * product, and an in-app purchase event is logged unless restoring. The store verification
 * response then goes either to checkReceipt, with the caller's restoration, silent and
 * last-validation flags, or to onReceiptCreationError.
 */
package io.fenteno.billing

import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPurchaseReceipt

internal suspend fun ReceiptValidationManager.validateReceipt(
    purchaseReceipt: PLYPurchaseReceipt,
    isRestoration: Boolean,
    isLastValidation: Boolean,
    isSilent: Boolean
) {
    val currentPurchase = store.currentPurchase
    val receipt = PLYStoreManager.fillPurchaseReceipt(
        currentPurchase?.product,
        purchaseReceipt
    )
    // Restorations are not reported as new in-app purchases
    if (!isRestoration) {
        PLYEventManager.newEvent(
            PLYEvent.InAppPurchased(
                store.currentPurchase?.plan?.vendorId,
                store.currentPurchase?.offer?.vendorId,
                PLYSessionManager.lastPurchasedActionPresentation
            )
        )
    }
    // Runs after the event is logged, so the purchase event is recorded even if verification
    // fails.
    val response = PLYStoreManager.verifyPurchase(receipt, isRestoration)
    val responseReceipt = response.body()?.receipt
    if (response.isSuccessful && responseReceipt != null) {
        checkReceipt(
            Validator(
                parsedReceipt = responseReceipt,
                receipt = receipt,
                isRestoration = isRestoration,
                isSilent = isSilent,
                isLastValidation = isLastValidation,
            )
        )
    } else {
        // Receives the filled receipt rather than the caller's original one.
        onReceiptCreationError(
            response,
            isRestoration,
            isSilent,
            receipt
        )
    }
}
