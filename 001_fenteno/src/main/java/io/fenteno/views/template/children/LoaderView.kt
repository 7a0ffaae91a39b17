/*
 * Wraps a progress bar for a Loader component. On each draw it passes the computed min and max
 * bounds to the bar and tints its indeterminate animation from the style color.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import io.fenteno.views.parseColor
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.views.PLYProgressBar

internal class LoaderView(
    override val context: Context,
    override val component: Loader
) : ChildView<Loader>(context, component) {
    override val view: PLYProgressBar = PLYProgressBar(context)

    override fun draw() {
        super.draw()
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        // Tint the loader only with a well-formed hex color, falling back to gray
        val color = component.style().color
        // A null color or a short one such as "#FFF" skips tinting and keeps the bar's current
        // tint; only a thrown parse error forces gray.
        if (color != null && color.length >= 7 && color.startsWith("#")) {
            try {
                view.indeterminateTintList = ColorStateList.valueOf(color.parseColor(Color.GRAY))
            } catch (e: Exception) {
                view.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
    }
}
