/*
 * A plain View with no content of its own that sizes itself from its suggested minimum and the
 * parent's measure spec.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec

class PLYSeparator @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Unlike View's default sizing, an AT_MOST spec does not make the view fill the offered space.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getSuggestedSize(suggestedMinimumWidth, widthMeasureSpec),
            getSuggestedSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    companion object {
        /**
         * EXACTLY takes the parent's size, AT_MOST takes the smaller of the minimum and the limit,
         * and UNSPECIFIED takes the minimum: a minimum of 2 with AT_MOST 100 gives 2.
         */
        private fun getSuggestedSize(size: Int, measureSpec: Int): Int {
            var result = size
            val specMode = MeasureSpec.getMode(measureSpec)
            val specSize = MeasureSpec.getSize(measureSpec)
            when (specMode) {
                MeasureSpec.AT_MOST -> result = Math.min(size, specSize)
                MeasureSpec.UNSPECIFIED -> result = size
                MeasureSpec.EXACTLY -> result = specSize
            }
            return result
        }
    }
}
