package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.internal.presentation.models.Colors
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding a payload that omits all keys gives a fullscreen,
 * dismissible transition with no size or colors.
 */
@Serializable
@Parcelize
data class PLYTransition(
    val type: PLYTransitionType = PLYTransitionType.FULLSCREEN,
    val width: PLYTransitionDimension? = null,
    val height: PLYTransitionDimension? = null,
    @Deprecated(
        "Use height = PLYTransitionDimension(PLYDimensionType.PERCENTAGE, ratio) " +
        "(SDK >= 6.0). heightPercentage is kept only as a backward-compat fallback for " +
        "cached/legacy backend payloads."
    )
    @SerialName("height_percentage")
    val heightPercentage: Float? = null,
    @SerialName("background_colors")
    val backgroundColors: Colors? = null,
    val dismissible: Boolean = true
) : Parcelable {
    /**
     * Declared even though empty so extensions can be written against PLYTransition.Companion.
     */
    companion object
}
