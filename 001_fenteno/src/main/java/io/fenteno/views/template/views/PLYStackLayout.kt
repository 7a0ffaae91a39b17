/*
 * A LinearLayout whose width and height specs are clamped to pixel bounds from setParams before
 * LinearLayout measures its children. The bounds start at zero, which disables them. Each clamp
 * keeps the spec's original mode, so a parent's EXACTLY request stays exact at the clamped size.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.LinearLayout

class PLYStackLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0
    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var _heightMeasureSpec = heightMeasureSpec
        var _widthMeasureSpec = widthMeasureSpec

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // With a max width of 320 and an AT_MOST 1080 spec, the children are measured against
        // AT_MOST 320.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(_widthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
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

        // Checked after the max, so a min larger than the max wins; an UNSPECIFIED spec, which
        // typically carries size 0, is raised to the min but stays UNSPECIFIED.
        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(_heightMeasureSpec)) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            _heightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, mode)
        }

        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec)
    }

    /**
     * The values take effect on the next measure pass, and passing zero for a bound removes it.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
