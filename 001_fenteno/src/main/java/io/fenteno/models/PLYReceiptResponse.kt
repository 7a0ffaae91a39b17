/*
 * Pairs an optional receipt with optional purchase data, both null when absent.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
data class PLYReceiptResponse(
    val receipt: PLYReceipt? = null,
    val purchases: PLYPurchaseResponse? = null
)
