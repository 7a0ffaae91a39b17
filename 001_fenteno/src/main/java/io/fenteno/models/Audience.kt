/*
 * JSON model of two optional IDs, with key public_id mapping to publicId.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Audience(
    val id: String? = null,
    @SerialName("public_id")
    val publicId: String? = null
)
