package io.fenteno.billing.web_checkout

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYReceiptResponse
import retrofit2.Response

/**
 * Reads and logs the raw error body of a failed receipt status response.
 */
internal fun getErrorMessage(response: Response<PLYReceiptResponse>?): String? {
    // string() consumes the error body, so the returned text is the only copy.
    val msg = response?.errorBody()?.string()
    PLYLogger.d("Network Error $msg")
    return msg
}
