/*
 * Serializable gradient model with optional colour strings and an optional angle.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundGradient(
    val colors: List<String>? = null,
    val angle: Float? = null
)
