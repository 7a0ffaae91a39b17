package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.views.presentation.models.Colors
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

/**
 * Resolved effective height from new [PLYTransitionDimension] or fall back to legacy [heightPercentage].
 */
internal fun PLYTransition?.effectiveHeight(): PLYTransitionDimension? {
    // The new height wins whenever it is set, and heightPercentage is read only when it is null. A
    // null receiver yields null.
    return this?.height ?: this?.heightPercentage?.let { pct ->
        PLYTransitionDimension(PLYDimensionType.PERCENTAGE, pct)
    }
}

/**
 * Resolved effective width from new [PLYTransitionDimension].
 */
internal fun PLYTransition?.effectiveWidth(): PLYTransitionDimension? {
    return this?.width
}

/**
 * Resolve the height to pixels.
 *
 * @param screenHeightPx available height in px
 * @param defaultRatio   fallback ratio when no dimension is set
 */
internal fun PLYTransition?.resolveHeightPx(screenHeightPx: Int, defaultRatio: Float): Int {
    // Passing the screen height as maxPx keeps the result within the screen. The fallback
    // truncates rather than rounds, e.g. 1001 × 0.5 gives 500.
    return effectiveHeight()?.toPixels(screenHeightPx, screenHeightPx)
        ?: (screenHeightPx * defaultRatio).toInt()
}

/**
 * Create a resolved transition merging this with a [fallback].
 *
 * For each field: if this has a non-null value use it, otherwise use fallback.
 * [dismissible] always comes from [fallback].
 */
internal fun PLYTransition.withFallback(fallback: PLYTransition?): PLYTransition {
    // With no fallback, this keeps its own dismissible instead of taking one from a fallback.
    if (fallback == null) return this
    return copy(
        width = width ?: fallback.width,
        height = height ?: fallback.height,
        heightPercentage = heightPercentage ?: fallback.heightPercentage,
        backgroundColors = backgroundColors ?: fallback.backgroundColors,
        dismissible = fallback.dismissible,
    )
}
