/*
 * Renders a Loader component as a PLYProgressBar, passing it the component's minimum and maximum
 * sizes and tinting the indeterminate spinner with the style color.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color

import io.fenteno.views.parseColor
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.presentation.views.PLYProgressBar

class LoaderView(
    override val context: Context,
    override val component: Loader
) : ChildView<Loader>(context, component) {
    override val view: PLYProgressBar = PLYProgressBar(context)
    override fun draw() {
        super.draw()

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        component.style().color()?.let {
            // Only values that start with # and have at least 7 characters are parsed, and any
            // other value keeps the default tint. If parsing throws, the tint falls back to gray.
            if (it.length >= 7 && it.startsWith("#")) {
                try {
                    val colorInt = parseColor(it, Color.GRAY)
                    val colorStateList = ColorStateList.valueOf(colorInt)
                    view.indeterminateTintList = colorStateList
                } catch (e: Exception) {
                    view.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
                }
            }
        }
    }
}
