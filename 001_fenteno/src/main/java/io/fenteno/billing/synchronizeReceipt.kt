/*
 * Sends a purchase receipt to the backend for synchronization. When the backend returns a receipt,
 * it is validated as a synchronized restoration; otherwise, the network error goes to the
 * registered synchronization error handler.
 */
package io.fenteno.billing

import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt

internal suspend fun ReceiptValidationManager.synchronizeReceipt(
    product: PLYProduct,
    receipt: PLYPurchaseReceipt,
    auto: Boolean
) {
    val request = PLYStoreManager.fillPurchaseReceipt(product, receipt)
    val response = PLYStoreManager.syncPurchase(request, auto)

    val rawReceipt = response.body()?.receipt
    if (response.isSuccessful && rawReceipt != null) {
        checkReceipt(
            Validator(
                parsedReceipt = rawReceipt,
                receipt = receipt,
                isRestoration = true,
                isSynchronization = true
            )
        )
    } else {
        // Error
        PLYStoreManager.synchronizeErrorHandler?.invoke(
            PLYError.Network(
                response.code(),
                PLYApiErrorResponse.parseError(getErrorMessage(response))?.format()
            )
        )
    }
}
