/*
 * Serializable text, integer size and colors, each decoding to null when missing.
 */
package io.fenteno.models

import io.fenteno.views.presentation.models.Colors
import kotlinx.serialization.Serializable

@Serializable
data class HeaderButtonText(
    val text: String? = null,
    val size: Int? = null,
    val colors: Colors? = null
)
