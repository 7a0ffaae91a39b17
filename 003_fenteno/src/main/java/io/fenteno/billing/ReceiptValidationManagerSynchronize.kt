/*
 * Synchronizes a purchase with the backend. The receipt is first filled in from the product and
 * sent through the store sync call. Its returned receipt is then checked silently as a
 * synchronization, or else a network error is reported.
 */
package io.fenteno.billing

import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt

internal suspend fun ReceiptValidationManager.synchronizeReceipt(
    product: PLYProduct,
    receipt: PLYPurchaseReceipt?,
    auto: Boolean
) {
    val purchaseReceipt = PLYStoreManager.fillPurchaseReceipt(product, receipt)
    val response = PLYStoreManager.syncPurchase(
        purchaseReceipt,
        auto
    )
    val responseReceipt = response.body()?.receipt
    // A successful status with no receipt in the body still takes the error branch.
    if (response.isSuccessful && responseReceipt != null) {
        checkReceipt(
            Validator(
                parsedReceipt = responseReceipt,
                receipt = receipt,
                isSilent = true,
                isSynchronization = true,
            )
        )
    } else {
        val code = response.code()
        val error = PLYApiErrorResponse.parseError(getErrorMessage(response))
        PLYStoreManager.notifySynchronizeError(
            PLYError.Network(code, error?.format())
        )
    }
}
