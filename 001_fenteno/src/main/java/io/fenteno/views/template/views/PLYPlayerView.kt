/*
 * Wraps ExoPlayer's PlayerView so its measured size can be bounded by optional minimum and maximum
 * widths and heights. The bounds are plain fields, set through setParams or directly, and are read
 * on every measure pass. onMeasure rewrites the incoming specs and hands them to PlayerView's own
 * measurement.
 */
package io.fenteno.views.template.views

import android.content.Context
import com.google.android.exoplayer2.ui.PlayerView

class PLYPlayerView(
    context: Context,
) : PlayerView(context) {

    /**
     * Each bound counts only when above zero, so the default 0 leaves that side unconstrained.
     */
    @JvmField
    var componentMaxWidth = 0
    @JvmField
    var componentMinWidth = 0
    @JvmField
    var componentMaxHeight = 0
    @JvmField
    var componentMinHeight = 0

    /**
     * Argument order is min before max for each axis, unlike the field declaration order.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var fixedWidth = widthMeasureSpec
        var fixedHeight = heightMeasureSpec
        val originalWidth = MeasureSpec.getSize(widthMeasureSpec)
        val originalHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Example: max 300 against a spec size of 500 gives size 300, keeping the original mode.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            fixedWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, widthMode)
        }

        // This checks the already capped width, so a min of 400 with a max of 300 ends at 400.
        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(fixedWidth)) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            fixedWidth = MeasureSpec.makeMeasureSpec(componentMinWidth, widthMode)
        }

        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(heightMeasureSpec)) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            fixedHeight = MeasureSpec.makeMeasureSpec(componentMaxHeight, heightMode)
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(fixedHeight)) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            fixedHeight = MeasureSpec.makeMeasureSpec(componentMinHeight, heightMode)
        }

        super.onMeasure(fixedWidth, fixedHeight)
    }
}
