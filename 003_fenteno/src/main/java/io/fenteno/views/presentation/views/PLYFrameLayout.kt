/*
 * Clamps the width and height a FrameLayout is offered to bounds stored by setParams before
 * FrameLayout measures its children. Each axis is checked against its max and then its min, and
 * only the size part of the spec changes while the mode is kept. setParams takes effect on the
 * next measure pass; it does not start one.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

internal class PLYFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * All four bounds start at 0, and any bound that is not positive is skipped in onMeasure.
     */
    private var componentMinWidth = 0
    private var componentMaxWidth = 0
    private var componentMinHeight = 0
    private var componentMaxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var newWidth = widthMeasureSpec
        var newHeight = heightMeasureSpec

        // With max 300 and min 100, an offered 500 becomes 300 and an offered 50 becomes 100. A
        // size already inside the bounds passes through unchanged.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, widthMode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMinWidth, widthMode)
        }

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
     * Stores the bounds in pixels, in the same units as a MeasureSpec size. Nothing here checks
     * that min is no larger than max.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
