package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An attribute of a [RedemptionPurchaseContext], copied from a [PLYPurchaseContextAttribute].
 */
@Serializable
data class RedemptionContextAttribute(
    @SerialName("key")
    val key: String? = null,
    @SerialName("type")
    val type: String? = null,
    @SerialName("value")
    val value: JsonElement? = null
)
