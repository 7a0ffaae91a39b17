package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Loader component - an activity indicator tinted with the style color.
 */
@Serializable
@SerialName("loader")
class Loader : Component() {

    override fun defaultStyle(): Style {
        return super.defaultStyle().apply {
            // Fallback 12x12 only when no size is set; any dimension skips both.
            if (width == null && maxWidth == null && height == null && maxHeight == null) {
                width = "12"
                height = "12"
            }
        }
    }
}
