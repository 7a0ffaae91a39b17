/*
 * Reserves blank space in a presentation layout. When the style sets any color or gradient, it
 * uses a plain View that can show those paints; otherwise it uses a Space, which draws nothing.
 * Both dimensions come from the style's size, or from width and height when no size is set.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Spacer

internal class SpaceView(
    override val context: Context,
    override val component: Spacer
) : ChildView<Spacer>(context, component) {

    override val view: View =
        if (hasToDraw()) {
            View(context)
        } else {
            Space(context)
        }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // A non-null size overrides both width and height, so size 16 gives a square built from
        // the same value on each axis.
        val width = component.style().size?.let {
            view.computeWidth(it)
        } ?: view.computeWidth(component.style().width)
        val height = component.style().size?.let {
            view.computeHeight(it)
        } ?: view.computeHeight(component.style().height)

        view.layoutParams = ViewGroup.LayoutParams(width, height)
    }

    private fun hasToDraw(): Boolean {
        // Any one of these six style values is enough to pick a View over a Space.
        return component.style().backgroundColor() != null ||
                component.style().color() != null ||
                component.style().borderColor() != null ||
                component.style().backgroundGradient() != null ||
                component.style().selectedColor() != null ||
                component.style().unSelectedColor() != null
    }

}
