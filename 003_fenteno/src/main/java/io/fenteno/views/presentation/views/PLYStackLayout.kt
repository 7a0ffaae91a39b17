/*
 * Clamps the space a LinearLayout is offered to bounds stored by setParams before LinearLayout
 * measures its children in a row or column. onMeasure checks each axis against its max and then
 * its min and keeps the original spec mode. setParams only stores the bounds, which take effect on
 * the next measure pass.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

internal class PLYStackLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Each bound is in pixels and counts only when it is greater than 0.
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

        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, widthMode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMinWidth, widthMode)
        }

        // Height example: with max 600 and no min, an offered 900 becomes 600, while an offered
        // 400 stays 400. If a min were set above 600, it would replace the 600, because the min
        // check runs after the max check.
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
     * Overwrites all four bounds at once, so passing 0 for a value clears that bound.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
