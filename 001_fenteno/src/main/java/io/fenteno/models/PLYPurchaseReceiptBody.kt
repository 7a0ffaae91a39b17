/*
 * Serializable body holding one optional purchase receipt, null when absent.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PLYPurchaseReceiptBody(
    val receipt: PLYPurchaseReceipt? = null
)
