/*
 * Shows a Loader component as a progress bar, bounded by the component's min and max sizes and
 * tinted from its style colour.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.parseColor
import io.fenteno.views.presentation.views.PLYProgressBar

internal class LoaderView(
    override val context: Context,
    override val component: Loader
) : ChildView<Loader>(context, component) {

    override val view = PLYProgressBar(context)

    override fun draw() {
        super.draw()
        view.setParams(
            componentMinWidth,
            componentMaxWidth,
            componentMinHeight,
            componentMaxHeight
        )

        val color = component.style().color()
        // A tint is applied only to strings that start with # and are at least 7 characters long.
        // Any other value keeps the bar's current tint.
        if (color?.isNotEmpty() == true && color.length >= 7 && color.startsWith("#")) {
            try {
                view.indeterminateTintList = ColorStateList.valueOf(color.parseColor(Color.GRAY))
            } catch (e: Exception) {
                // If applying the parsed colour throws, the bar is tinted gray instead.
                view.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
    }

}
