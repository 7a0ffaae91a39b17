package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One attribute of a purchase context. [type] is the wire name of a user attribute type, and
 * [value] is read against it.
 */
@Serializable
data class PLYPurchaseContextAttribute(
    @SerialName("key")
    val key: String? = null,
    @SerialName("type")
    val type: String? = null,
    @SerialName("value")
    val value: JsonElement? = null
)
