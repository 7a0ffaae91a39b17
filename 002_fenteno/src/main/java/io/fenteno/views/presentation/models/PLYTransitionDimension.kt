package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.views.px
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * Unified transition dimension — can be expressed as a percentage of screen
 * or as a fixed pixel value.
 *
 * Wire format: flat `{"type":"percentage","value":0.8}` — deserializes
 * directly via kotlinx.serialization (no custom serializer needed).
 */
@Serializable
@Parcelize
data class PLYTransitionDimension(
    @SerialName("type")
    val type: PLYDimensionType = PLYDimensionType.PERCENTAGE,

    @SerialName("value")
    val value: Float = 0f,
) : Parcelable {

    /**
     * Resolve to pixels for presentation.
     *
     * @param availablePx screen dimension in pixels (width or height)
     * @param maxPx       additional maximum-pixel cap
     */
    internal fun toPixels(availablePx: Int, maxPx: Int): Int {
        // PIXEL ignores availablePx and passes value through px(), while PERCENTAGE treats value
        // as a fraction, e.g. 0.8 of 2000 gives 1600.
        val raw = when (type) {
            PLYDimensionType.PIXEL -> value.px().roundToInt()
            PLYDimensionType.PERCENTAGE -> (availablePx * value).roundToInt()
        }
        // The cap is applied before the floor, so a negative value, or a negative maxPx, yields 0.
        return raw.coerceAtMost(maxPx).coerceAtLeast(0)
    }
}
