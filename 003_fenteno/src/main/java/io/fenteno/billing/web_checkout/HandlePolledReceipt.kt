package io.fenteno.billing.web_checkout

import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import retrofit2.Response

/**
 * Verifies the receipt when [response] is a success carrying actual receipt content.
 */
internal suspend fun WebCheckoutManager.handlePolledReceipt(
    response: Response<PLYReceiptResponse>,
    provider: PLYWebCheckoutProvider,
    redirectUrlString: String,
): Any? {
    val body = response.body()
    // A successful response without a receipt also gives null, so callers cannot tell it from a
    // failure.
    return if (response.isSuccessful && body?.receipt != null) {
        verifyReceiptStatus(body.receipt, body.purchases, provider, redirectUrlString)
    } else null
}
