/*
 * Shows an indeterminate progress spinner, gray unless retinted, whose offered size is clamped to
 * bounds stored by setParams. Every constructor runs init, so the spinner is set up the same way
 * whichever one creates it. onMeasure rewrites each MeasureSpec, max first and then min, keeps its
 * mode and passes it to ProgressBar.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ProgressBar

internal class PLYProgressBar : ProgressBar {

    /**
     * The bounds are in pixels. A value of 0, the default, disables that bound.
     */
    private var componentMinWidth = 0
    private var componentMaxWidth = 0
    private var componentMinHeight = 0
    private var componentMaxHeight = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Switches to indeterminate mode and applies the gray tint. A tint set later through
     * indeterminateTintList replaces this one.
     */
    private fun init() {
        isIndeterminate = true
        // Set default tint using color integer
        val defaultColor = Color.GRAY
        indeterminateTintList = ColorStateList.valueOf(defaultColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var newWidth = widthMeasureSpec
        var newHeight = heightMeasureSpec

        // Width example: with max 48 and min 24, an offered 100 becomes 48, and an offered 10
        // becomes 24. When min exceeds max, the min is applied last and wins.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, widthMode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMinWidth, widthMode)
        }

        // Height follows the same rule. Its mode is read from the original heightMeasureSpec, so
        // an EXACTLY spec stays EXACTLY at the clamped size.
        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(newHeight)) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            newHeight = MeasureSpec.makeMeasureSpec(componentMaxHeight, heightMode)
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeight)) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            newHeight = MeasureSpec.makeMeasureSpec(componentMinHeight, heightMode)
        }
        super.onMeasure(newWidth,newHeight)
    }

    /**
     * Only stores the values; they are read on the next call to onMeasure.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
