/*
 * A receipt identifier with its validation outcome, decoded from serialized data.
 */
package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing validation_status field decodes as VERIFYING, not null.
 */
@Serializable
data class PLYReceipt(
    val id: String,
    @SerialName("validation_status") val validationStatus: PLYReceiptStatus? = PLYReceiptStatus.VERIFYING,
    @SerialName("error_message") val errorMessage: String? = null
)
