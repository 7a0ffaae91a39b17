/*
 * Reserves empty room for a Spacer component. It uses a drawing View when any color style is set
 * and a non-drawing Space otherwise, then fixes its layout size from the style.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Spacer

internal class SpaceView(
    override val context: Context,
    override val component: Spacer
) : ChildView<Spacer>(context, component) {
    override val view: View = if (hasToDraw()) View(context) else Space(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // When size is set it drives both axes and overrides width and height, so a spacer with
        // both size and width set ignores the width.
        val width = if (component.style().size != null) {
            view.computeWidth(component.style().size)
        } else {
            view.computeWidth(component.style().width)
        }
        val height = if (component.style().size != null) {
            view.computeHeight(component.style().size)
        } else {
            view.computeHeight(component.style().height)
        }
        view.layoutParams = ViewGroup.LayoutParams(width, height)
    }

    // A drawable View is needed only when the spacer has some color to show
    private fun hasToDraw(): Boolean {
        // Any one of these six color fields is enough; with none of them set, the non-drawing
        // Space is used.
        return component.style().backgroundColor != null
                || component.style().backgroundGradient != null
                || component.style().color != null
                || component.style().borderColor != null
                || component.style().selectedColor != null
                || component.style().unSelectedColor != null
    }
}
