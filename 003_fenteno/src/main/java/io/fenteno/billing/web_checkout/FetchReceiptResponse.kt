package io.fenteno.billing.web_checkout

import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import retrofit2.Response

/**
 * Performs one receipt status check for [receipt] with the given [provider].
 */
internal suspend fun WebCheckoutManager.fetchReceiptResponse(
    receipt: PLYReceipt,
    provider: PLYWebCheckoutProvider,
): Response<PLYReceiptResponse> =
    PLYManager.apiService.checkReceipt(receipt.id, provider.value)
