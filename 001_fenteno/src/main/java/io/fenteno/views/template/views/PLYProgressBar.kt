/*
 * An indeterminate, gray-tinted spinner whose measure specs are clamped to pixel bounds from
 * setParams before ProgressBar measures it. Each of the three constructors applies the same
 * indeterminate mode and gray tint, so views built in code and views inflated from XML look the
 * same. The bounds stay zero, meaning unbounded, until setParams is called.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.widget.ProgressBar

class PLYProgressBar : ProgressBar {
    /**
     * onMeasure skips any bound of zero or less.
     */
    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0
    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    constructor(context: Context) : super(context) {
        isIndeterminate = true
        // ColorStateList.valueOf gives one color for every state, so the spinner stays gray
        // whether it is enabled, pressed or disabled.
        indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var _heightMeasureSpec = heightMeasureSpec
        var _widthMeasureSpec = widthMeasureSpec

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(_widthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            _widthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, mode)
        }

        // This check runs after the max check, so when min exceeds max the result is min: max 40,
        // min 60 and a spec of AT_MOST 100 end as AT_MOST 60.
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

    /**
     * Stores the bounds without calling requestLayout, so they apply on the next measure pass.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

}
