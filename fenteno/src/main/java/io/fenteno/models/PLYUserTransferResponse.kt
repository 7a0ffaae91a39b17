package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of `users/is_transferred`; null while the backend has not decided.
 */
@Serializable
internal data class PLYUserTransferResponse(
    @SerialName("transferred")
    val transferred: Boolean? = null
)
