/*
 * Holds a select option's id and value, each null when absent from serialized input.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectOption(
    @SerialName("id")
    val id: String? = null,
    @SerialName("value")
    val value: String? = null
)
