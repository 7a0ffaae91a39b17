/*
 * A ConstraintLayout that clamps the size in each incoming measure spec to bounds given through
 * setParams, then measures as usual. Until setParams runs, every bound is zero, which disables it,
 * and the view measures like a plain ConstraintLayout.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import androidx.constraintlayout.widget.ConstraintLayout

class PLYFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Bounds in pixels; onMeasure ignores any bound that is zero or below.
     */
    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0
    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var _heightMeasureSpec = heightMeasureSpec
        var _widthMeasureSpec = widthMeasureSpec

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Max is applied before min, so if min exceeds max the min wins: max 200, min 300 and a
        // spec of 500 give 300.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(_widthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            // The original mode is kept, so an EXACTLY spec stays exact at the clamped size and an
            // AT_MOST spec becomes a tighter ceiling.
            _widthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, mode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(_widthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            _widthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, mode)
        }

        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(_heightMeasureSpec)) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            _heightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, mode)
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(_heightMeasureSpec)) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            _heightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, mode)
        }

        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec)
    }

    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
