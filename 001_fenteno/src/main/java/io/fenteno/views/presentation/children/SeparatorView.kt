/*
 * Draws a line as a presentation child. Its thickness sets the cross-axis size, and the style's
 * height or width sets its length, which defaults to MATCH_PARENT. The color is applied in setup
 * and again on every draw.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.template.views.PLYSeparator
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import kotlin.math.roundToInt

internal class SeparatorView(
    override val context: Context,
    override val component: Separator
) : ChildView<Separator>(context, component) {

    override val view: PLYSeparator = PLYSeparator(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val th = component.style().thickness
        // Only an explicit false gives a vertical line; both null and true take the horizontal
        // branch.
        if (component.isHorizontal == false) {
            view.layoutParams = ViewGroup.LayoutParams(
                th?.px()?.roundToInt() ?: 1.px(),
                component.style().height?.let {
                    view.computeHeight(it, ViewGroup.LayoutParams.MATCH_PARENT)
                } ?: ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            view.layoutParams = ViewGroup.LayoutParams(
                component.style().width?.let {
                    view.computeWidth(it, ViewGroup.LayoutParams.MATCH_PARENT)
                } ?: ViewGroup.LayoutParams.MATCH_PARENT,
                th?.px()?.roundToInt()
                    ?: 1.px()
            )
        }
        component.style().color()?.let {
            view.setBackgroundColor(it.parseColor())
        }
    }

    /**
     * This re-applies the style color after the base draw; a null color leaves whatever background
     * is already set.
     */
    override fun draw() {
        super.draw()
        component.style().color()?.let {
            view.setBackgroundColor(it.parseColor())
        }
    }

}
