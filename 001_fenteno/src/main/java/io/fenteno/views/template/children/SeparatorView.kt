/*
 * Sizes a separator line by its orientation. Thickness sets the cross-axis size, the style width
 * or height sets its length, and an optional color fills the background.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.views.PLYSeparator
import kotlin.math.roundToInt

internal class SeparatorView(
    override val context: Context,
    override val component: Separator
) : ChildView<Separator>(context, component) {
    override val view: PLYSeparator = PLYSeparator(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val thickness = component.style().thickness
        // Only an explicit false makes it vertical; null or true means horizontal. An unset
        // thickness gives 1.px(). An unset length gives -1, which is MATCH_PARENT, so the line
        // spans its parent.
        if (component.isHorizontal == false) {
            // Vertical separator: thickness is the width
            val width = if (thickness != null) thickness.px().roundToInt() else 1.px()
            val height = if (component.style().height != null) {
                view.computeHeight(component.style().height, -1)
            } else {
                -1
            }
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        } else {
            // Horizontal separator: thickness is the height
            val width = if (component.style().width != null) {
                view.computeWidth(component.style().width, -1)
            } else {
                -1
            }
            // The cross-axis size is thickness.px() rounded, so a fractional result becomes the
            // nearest whole pixel count.
            val height = if (thickness != null) thickness.px().roundToInt() else 1.px()
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        }

        val color = component.style().color
        // Without a color the background is left as PLYSeparator sets it.
        if (color != null) {
            view.setBackgroundColor(color.parseColor())
        }
    }
}
