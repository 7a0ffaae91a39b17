/*
 * Requests the receipt status from the backend API, using the id of the validator's response
 * receipt.
 */
package io.fenteno.billing

import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYReceiptResponse
import retrofit2.Response

internal suspend fun fetchReceiptResponse(
    validator: ReceiptValidationManager.Validator
): Response<PLYReceiptResponse> =
    PLYManager.apiService.checkReceipt(validator.responseReceipt.id)
