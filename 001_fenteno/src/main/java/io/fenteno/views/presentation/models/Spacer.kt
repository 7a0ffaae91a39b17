package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Spacer component - takes up space between other components
 * (Children are not supported)
 */
@Serializable
@SerialName("spacer")
class Spacer : Component() {
    // A size set in the style also counts as a width and height for a spacer.
    override fun hasHeight(): Boolean = super.hasHeight() || style().size != null

    /**
     * Kept in step with hasHeight, so a spacer with only a style size reports both dimensions.
     */
    override fun hasWidth(): Boolean = super.hasWidth() || style().size != null
}
