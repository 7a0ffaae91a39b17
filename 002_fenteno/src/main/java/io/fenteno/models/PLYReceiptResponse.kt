/*
 * Holds a receipt reply decoded by kotlinx.serialization; every field defaults to null, so JSON
 * lacking any key still decodes.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The purchase_context value stays a raw JsonElement and is not mapped to a class.
 */
@Serializable
internal data class PLYReceiptResponse(@SerialName("receipt") val receipt: PLYReceipt? = null,
                                       @SerialName("purchases") val purchases: PLYPurchaseResponse? = null,
                                       @SerialName("purchase_context") val purchaseContext: JsonElement? = null)
