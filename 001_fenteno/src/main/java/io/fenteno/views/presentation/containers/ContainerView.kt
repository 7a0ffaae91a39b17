/*
 * Base for views that hold other presentation views. It keeps a list of child views and forwards
 * the displayed, hidden and destroyed calls to each child after running its own. State updates go
 * down only to the children an action concerns. Children enter through addChild, which attaches a
 * view to this container's ViewGroup once and records the child without duplicates; subclasses
 * supply that ViewGroup. updateLabels walks the child tree to gather every LabelView and refreshes
 * them in a coroutine.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.getDeviceType
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.launch

internal abstract class ContainerView<T : Component>(
    override val context: Context,
    override val component: T
) : FentenoView<T>(context, component) {

    /**
     * Subclasses supply the ViewGroup that holds the children; componentView exposes it, so the
     * base view treats the container itself as its view.
     */
    abstract val view: ViewGroup
    override val componentView: View
        get() = view

    /**
     * Children are kept in insertion order. addChild keeps this list free of duplicates, and every
     * lifecycle and state call walks it in that order.
     */
    var children = mutableListOf<FentenoView<out Component>>()

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Right-to-left locales mirror the whole container, so start and end placement of the
        // children flips.
        if (isRightToLeft()) {
            view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // When the device type is "TV", children may draw past this container's bounds and
        // padding.
        if (context.getDeviceType() == "TV") {
            view.clipChildren = false
            view.clipToPadding = false
        }
    }

    override fun updateState(
        state: ComponentState,
        action: PresentationAction?
    ) {
        super.updateState(state, action)

        // A presentation switch stops here for containers whose main action selects a plan,
        // purchases or restores. The container itself was already updated above, but its children
        // keep their current state.
        if (action is PresentationAction.SelectPresentation
            && component.hasMainAction(
                ActionType.select_plan,
                ActionType.purchase,
                ActionType.restore
            )) {
            return
        }

        // Each child gets the update unless a filter below skips it. Example: SelectPlan for plan
        // B skips a child whose first action selects plan A, but it still reaches children that
        // have no action.
        children.forEach {
            // Only the child's first action is checked, and a child without actions passes both of
            // these filters.
            val childAction = it.component.actions().firstOrNull()
            if (action is PresentationAction.SelectPlan &&
                childAction?.type == ActionType.select_plan &&
                childAction.planVendorId != action.planVendorId) {
                return@forEach
            } else if (action is PresentationAction.SelectPresentation &&
                childAction?.type == ActionType.select_presentation &&
                childAction.presentationVendorId != action.presentationVendorId) {
                return@forEach
            }

            // A child bound to a different select id is skipped; a child with no selected id
            // passes.
            val selected = it.component.selected
            if (action is PresentationAction.SelectOptions &&
                selected?.id != null &&
                selected.id != action.selectId) {
                return@forEach
            }

            val options = (action as? PresentationAction.SelectOptions)?.options
            if (action is PresentationAction.SelectOptions &&
                selected?.id != null && options != null &&
                options.isNotEmpty()) {

                // With a non-empty option list, a child on the same select id is skipped when none
                // of its options appear in the action's options. A null or empty list does not
                // filter.
                if (selected.options.none { option ->
                        options.contains(option)
                }) {
                    return@forEach
                }
            }

            it.updateState(state = state, action = action)
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // The parent's handling runs first, then each child in order; nested containers repeat
        // this down their own subtree.
        children.forEach {
            it.onDisplayed()
        }
    }

    override fun onHidden() {
        super.onHidden()
        children.forEach {
            it.onHidden()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        children.forEach {
            it.onDestroy()
        }
    }


    /**
     * Nested containers are also registered with the presentation view controller, together with
     * this view's properties. A supplied wrapper that has no parent is attached in place of the
     * child's view. Otherwise the child's own view is attached, but only if it has no parent yet,
     * so a repeated call attaches nothing twice.
     */
    fun addChild(child: FentenoView<*>, container: ViewGroup? = null) {

        if (child is ContainerView<*>) {
            PLYPresentationViewController.addContainer(child, properties())
        }

        if (container != null && container.parent == null) {
            view.addView(container)
        } else if (child.componentView.parent == null) {
            view.addView(child.componentView)
        }

        if (!children.contains(child)) children.add(child)
    }

    /**
     * Labels from the whole subtree are collected first, and the refresh is launched in the shared
     * scope only if there is at least one. The call returns before the labels are updated.
     */
    fun updateLabels() {
        val allLabels = collectAllLabels()
        if (allLabels.isNotEmpty()) {
            fentenoScope.launch {
                updateLabelViews(allLabels)
            }
        }
    }

    /**
     * Depth-first: nested containers contribute their own labels in child order, and any other
     * view contributes nothing.
     */
    private fun collectAllLabels(): List<LabelView> {
        return children.flatMap { child ->
            when (child) {
                is ContainerView<*> -> child.collectAllLabels()
                is LabelView -> listOf(child)
                else -> emptyList()
            }
        }
    }
}
