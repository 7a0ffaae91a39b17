/*
 * Base class for leaf presentation views: each subclass supplies one Android View, which is
 * exposed as componentView.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View

import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView

abstract class ChildView<T: Component>(
    override val context: Context,
    override val component: T
) : FentenoView<T>(context, component) {
    abstract val view: View

    override val componentView: View
        get() = view
}
