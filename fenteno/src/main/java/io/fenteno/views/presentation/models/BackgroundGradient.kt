package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON missing either key still deserializes.
 */
@Serializable
data class BackgroundGradient(
    @SerialName("colors")
    val colors: List<String>? = null,
    @SerialName("angle")
    val angle: Float? = null
)
