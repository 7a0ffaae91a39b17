package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a [PLYTransitionDimension] value reads: a fraction of the screen, or a size in dp.
 */
@Serializable
enum class PLYDimensionType {
    @SerialName("percentage")
    PERCENTAGE,

    @SerialName("pixel")
    PIXEL
}
