/*
 * Base for views that hold child views: it owns the ViewGroup and the list of child FentenoViews.
 * After handling state changes and display, hide and destroy events itself, it passes each one to
 * every child in insertion order. Children join through addChild, which also registers nested
 * containers with PLYViewController. It attaches the child's view, or a wrapper around it, only
 * when that view has no parent yet.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.isRightToLeft
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView

abstract class ContainerView<T : Component>(
    override val context: Context,
    override val component: T
) : FentenoView<T>(context, component) {
    override val componentView: View
        get() = view

    /**
     * Kept in insertion order; addChild skips duplicates, so each child gets each passed-on event
     * once.
     */
    var children = mutableListOf<FentenoView<out Component>>()

    abstract val view: ViewGroup

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Only ever switches to RTL; it never resets the direction to LTR.
        if (isRightToLeft()) {
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // On TV, children may draw outside this container's bounds and padding.
        if (context.getDeviceType() == "TV") {
            view.clipChildren = false
            view.clipToPadding = false
        }
    }

    override fun updateState(state: ComponentState, actionType: ActionType?) {
        // The container's own state is always updated here; the early return below only stops the
        // state from being passed to children.
        super.updateState(state, actionType)

        // On select_presentation, do not pass the new state to children of a component
        // that has a main action of type : select_plan, purchase or restore
        if (actionType == ActionType.select_presentation &&
            component.hasMainAction(
                ActionType.select_plan,
                ActionType.purchase,
                ActionType.restore
            )
        ) return

        children.forEach { it.updateState(state, actionType) }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        children.forEach { it.onDisplayed() }
    }

    override fun onHidden() {
        super.onHidden()
        children.forEach { it.onHidden() }
    }

    override fun onDestroy() {
        super.onDestroy()
        children.forEach { it.onDestroy() }
    }

    /**
     * A given, unattached wrapper container is added in place of the child's view. Otherwise the
     * child's view is added only when it has no parent, because ViewGroup.addView throws
     * IllegalStateException for a view that already has one.
     */
    fun addChild(child: FentenoView<*>, container: ViewGroup? = null) {
        if (child is ContainerView<*>) {
            PLYViewController.addContainer(child as ContainerView<Component>)
        }
        if (container != null && container.parent == null) {
            view.addView(container)
        } else if (child.componentView.parent == null) {
            view.addView(child.componentView)
        }
        // The contains check makes repeated addChild calls for the same child harmless.
        if (!children.contains(child)) children.add(child as FentenoView<Component>)
    }

    /**
     * Recurses through nested containers, so every LabelView at any depth refreshes its text;
     * other children are left as they are.
     */
    fun updateLabels() {
        children.forEach { child ->
            when (child) {
                is ContainerView<*> -> {
                    child.updateLabels()
                }
                is LabelView -> {
                    child.updateText()
                }
                else -> {
                    // Nothing to do
                }
            }
        }
    }
}
