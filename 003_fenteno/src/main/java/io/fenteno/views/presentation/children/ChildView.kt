/*
 * Base for leaf components that wrap one Android view and hand it to the FentenoView superclass as
 * the component's view.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView

internal abstract class ChildView<T : Component>(
    override val context: Context,
    override val component: T
): FentenoView<T>(context, component) {
    abstract val view: View

    override val componentView: View get() {
        return view
    }
}
