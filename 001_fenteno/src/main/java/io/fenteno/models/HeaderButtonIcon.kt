/*
 * Serializable url and integer size, each null when absent from input.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
data class HeaderButtonIcon(
    val url: Url? = null,
    val size: Int? = null
)
