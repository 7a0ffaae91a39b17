package io.fenteno.models

import io.fenteno.storage.userData.PLYUserAttributeType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user attribute a [Select] reads its default options from and writes its validated options
 * to. Both fields default to null, so either JSON key may be absent.
 */
@Serializable
data class UserAttribute(
    @SerialName("key")
    val key: String? = null,
    @SerialName("type")
    val type: PLYUserAttributeType? = null
)
