/*
 * Clamps the size a ConstraintLayout is offered during measurement to bounds stored by setParams.
 * onMeasure rewrites each incoming MeasureSpec and hands the result to ConstraintLayout, which
 * then measures its children within the adjusted size. setParams only stores the four values,
 * which are read on the next measure pass; it does not request that pass itself.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

internal class PLYConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * A bound of 0 or less turns off that side of the limit, so the default of 0 leaves
     * measurement unchanged.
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

        // Max is applied before min, so the min wins when it is larger than the max: with min 400,
        // max 300 and 500 offered, the size becomes 300 and then 400. The incoming mode is kept,
        // so an AT_MOST spec stays AT_MOST with the new size.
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

    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
