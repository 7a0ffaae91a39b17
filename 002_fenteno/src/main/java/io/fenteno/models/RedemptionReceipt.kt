/*
 * Holds a receipt's id and validation status, read from the serialized keys "id" and
 * "validation_status".
 */
package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both properties default to null, so input missing either key still decodes.
 */
@Serializable
data class RedemptionReceipt(
    @SerialName("id")
    val id: String? = null,
    @SerialName("validation_status")
    val validationStatus: PLYReceiptStatus? = null
)
