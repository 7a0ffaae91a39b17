/*
 * A serializable style record that maps snake_case JSON keys onto nullable properties for colours,
 * gradients, sizes, spacing, borders, alignment, font and selection state. Most visual values come
 * in pairs: a single value and a set type (Colors or Gradients). The accessor functions resolve
 * each pair into one effective value, with the set taking precedence. hasPadding() reports whether
 * any per-side padding was given, and toString() prints a fixed subset of the fields for
 * inspection.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input leaves its property null and
 * does not fail decoding; open lets subclasses override any property.
 */
@Serializable
open class Style {
    /**
     * The SerialName on each property is the key used in both decoding and encoding, so renaming a
     * Kotlin property does not change the wire format.
     */
    @SerialName("background_color")
    open var backgroundColor: String? = null

    @SerialName("background_colors")
    open var backgroundColors: Colors? = null

    @SerialName("background_gradient")
    open var backgroundGradient: BackgroundGradient? = null

    @SerialName("background_gradients")
    open var backgroundGradients: Gradients? = null

    @SerialName("border_gradient")
    open var borderGradient: BackgroundGradient? = null

    @SerialName("border_gradients")
    open var borderGradients: Gradients? = null

    /**
     * Height, width and the min/max bounds are kept as raw strings, while padding, margins, radius
     * and border width are Floats.
     */
    @SerialName("height")
    open var height: String? = null

    @SerialName("width")
    open var width: String? = null

    /**
     * hasPadding() does not read this uniform value, only the four side values below.
     */
    @SerialName("padding")
    open var padding: Float? = null

    @SerialName("padding_top")
    open var paddingTop: Float? = null

    @SerialName("padding_bottom")
    open var paddingBottom: Float? = null

    @SerialName("padding_left")
    open var paddingLeft: Float? = null

    @SerialName("padding_right")
    open var paddingRight: Float? = null

    @SerialName("margin_top")
    open var marginTop: Float? = null

    @SerialName("margin_bottom")
    open var marginBottom: Float? = null

    @SerialName("margin_left")
    open var marginLeft: Float? = null

    @SerialName("margin_right")
    open var marginRight: Float? = null

    @SerialName("max_width")
    open var maxWidth: String? = null

    @SerialName("min_width")
    open var minWidth: String? = null

    @SerialName("max_height")
    open var maxHeight: String? = null

    @SerialName("min_height")
    open var minHeight: String? = null

    @SerialName("corner_radius")
    open var cornerRadius: Float? = null

    @SerialName("border_width")
    open var borderWidth: Float? = null

    @SerialName("border_color")
    open var borderColor: String? = null

    @SerialName("border_colors")
    open var borderColors: Colors? = null

    @SerialName("h_align")
    open var hAlign: String? = null

    @SerialName("v_align")
    open var vAlign: String? = null

    @SerialName("alpha")
    open var alpha: Float? = null

    @SerialName("thickness")
    open var thickness: Float? = null

    @SerialName("color")
    open var color: String? = null

    @SerialName("colors")
    open var colors: Colors? = null

    @SerialName("font")
    open var font: Font? = null

    @SerialName("alignment")
    open var alignment: String? = null

    @SerialName("strike")
    open var strike: String? = null

    @SerialName("underline")
    open var underline: String? = null

    @SerialName("content_mode")
    open var contentMode: String? = null

    /**
     * This is the only Double among the numeric properties.
     */
    @SerialName("proportion")
    open var proportion: Double? = null

    @SerialName("unselected_color")
    open var unSelectedColor: String? = null

    @SerialName("unselected_colors")
    open var unSelectedColors: Colors? = null

    @SerialName("selected_color")
    open var selectedColor: String? = null

    @SerialName("selected_colors")
    open var selectedColors: Colors? = null

    @SerialName("size")
    open var size: String? = null

    /** The value from the color set wins; the plain color is the fallback. **/
    fun color(): String? {
        return colors?.color() ?: color
    }

    /**
     * Every accessor from here down to unSelectedColor() uses the rule stated on color(). If the
     * set is null, or its color() returns null, the single field is returned, so the result is
     * null only when both are missing.
     */
    fun backgroundColor(): String? {
        return backgroundColors?.color() ?: backgroundColor
    }

    fun borderColor(): String? {
        return borderColors?.color() ?: borderColor
    }

    fun backgroundGradient(): BackgroundGradient? {
        // Here the set's color() yields a BackgroundGradient rather than a String.
        return backgroundGradients?.color() ?: backgroundGradient
    }

    fun borderGradient(): BackgroundGradient? {
        return borderGradients?.color() ?: borderGradient
    }

    fun selectedColor(): String? {
        return selectedColors?.color() ?: selectedColor
    }

    fun unSelectedColor(): String? {
        return unSelectedColors?.color() ?: unSelectedColor
    }

    /**
     * Returns true as soon as one side is non-null, for example when only paddingLeft = 4f is set.
     */
    fun hasPadding(): Boolean {
        return paddingTop != null ||
                paddingBottom != null ||
                paddingLeft != null ||
                paddingRight != null
    }

    /**
     * Prints only the properties named in the template. Side paddings, margins and size do not
     * appear.
     */
    override fun toString(): String {
        return "Style(backgroundColor=$backgroundColor, backgroundColors=$backgroundColors, backgroundGradient=$backgroundGradient, backgroundGradients=$backgroundGradients, borderGradient=$borderGradient, borderGradients=$borderGradients, height=$height, width=$width, padding=$padding, maxWidth=$maxWidth, minWidth=$minWidth, maxHeight=$maxHeight, minHeight=$minHeight, cornerRadius=$cornerRadius, borderColor=$borderColor, borderColors=$borderColors, borderWidth=$borderWidth, hAlign=$hAlign, vAlign=$vAlign, alpha=$alpha, alignment=$alignment, thickness=$thickness, color=$color, colors=$colors, font=$font, strike=$strike, underline=$underline, unSelectedColor=$unSelectedColor, unSelectedColors=$unSelectedColors, contentMode=$contentMode, proportion=$proportion, selectedColor=$selectedColor, selectedColors=$selectedColors, )"
    }
}
