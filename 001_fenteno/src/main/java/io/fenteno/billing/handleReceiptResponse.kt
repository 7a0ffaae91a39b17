/*
 * Handles one polling response. A failed call or a missing receipt is ignored until the retry
 * counter reaches zero, and then an error is reported. Otherwise, the receipt and its purchases go
 * on to status verification.
 */
package io.fenteno.billing

import io.fenteno.models.PLYReceiptResponse
import kotlin.jvm.internal.Ref
import retrofit2.Response

internal suspend fun ReceiptValidationManager.handleReceiptResponse(
    response: Response<PLYReceiptResponse>,
    validator: ReceiptValidationManager.Validator,
    maxRetry: Ref.LongRef
) {
    val remoteReceipt = response.body()?.receipt

    if (!response.isSuccessful || remoteReceipt == null) {
        if (maxRetry.element == 0L) {
            checkingReceiptError(response, validator)
        }
        return
    }

    verifyReceiptStatus(
        receipt = remoteReceipt,
        subscriptionStatus = response.body()?.purchases,
        validator = validator
    )
}
