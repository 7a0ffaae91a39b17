/*
 * Holds a tree of child views, attaches their Android views to its own ViewGroup, and passes
 * lifecycle calls and state changes down to them. setup applies right-to-left layout and, on TV,
 * turns off clipping. updateState filters which children get a change by comparing the action's
 * plan, presentation or selection ids with each child's. addChild hands nested containers to
 * PLYPresentationViewController.addContainer along with this view's properties(), and updateLabels
 * finds LabelViews at any depth and refreshes them at the same time.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper

import io.fenteno.common.getDeviceType
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.children.LabelView
import io.fenteno.views.presentation.views.FentenoView

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal abstract class ContainerView<T: Component>(
    override val context: Context,
    override val component: T
): FentenoView<T>(context, component) {

    /**
     * Every lifecycle call and state update walks this list in order, and addChild keeps it free
     * of duplicates.
     */
    var children: MutableList<FentenoView<out Component>> = mutableListOf()

    abstract val view: ViewGroup

    override val componentView: View
        get() = view

    @CallSuper
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        if (isRightToLeft()) view.layoutDirection =
            View.LAYOUT_DIRECTION_RTL

        // Turning off clipping lets children draw beyond this view's bounds and padding.
        if (context.getDeviceType() == "TV") {
            view.clipChildren = false
            view.clipToPadding = false
        }
    }

    @CallSuper
    override fun updateState(state: ComponentState, action: PresentationAction?) {
        super.updateState(state, action)

        // A presentation selection stops here and reaches no child when this component's main
        // action is select_plan, purchase or restore.
        if (action is PresentationAction.SelectPresentation && component.hasMainAction(ActionType.select_plan, ActionType.purchase, ActionType.restore)) return

        for (child in children) {
            val childAction = child.component.actions().firstOrNull()
            // A child whose first action selects a different plan vendor id is skipped. Children
            // with any other first action, or none, still get the update.
            if (action is PresentationAction.SelectPlan &&
                (childAction?.type == ActionType.select_plan && childAction.planVendorId != action.planVendorId)) continue
            if (action is PresentationAction.SelectPresentation &&
                (childAction?.type == ActionType.select_presentation && childAction.presentationVendorId != action.presentationVendorId)) continue

            val selected = child.component.selected
            // A child with a selection id only gets SelectOptions when the action carries that
            // same id.
            if (action is PresentationAction.SelectOptions && selected?.id != null && selected.id != action.selectId) continue

            // If the action also lists options, the child must share at least one of them. For
            // example, a child with options [a, b] is skipped when the action lists only [c].
            if (action is PresentationAction.SelectOptions && selected?.id != null
                && action.options != null && action.options.isNotEmpty()
                && !selected.options.any { action.options.contains(it) }
            ) {
                continue
            }

            child.updateState(state, action)
        }
    }

    @CallSuper
    override fun onDisplayed() {
        super.onDisplayed()

        for (child in children) {
            child.onDisplayed()
        }
    }

    @CallSuper
    override fun onHidden() {
        super.onHidden()

        for (child in children) {
            child.onHidden()
        }
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()

        for (child in children) {
            child.onDestroy()
        }
    }

    fun addChild(child: FentenoView<*>, container: ViewGroup? = null) {
        if (child is ContainerView<*>) {
            PLYPresentationViewController.addContainer(child,
                properties()
                )
        }
        // A wrapper container takes the place of the child's own view when one is given and it has
        // no parent yet. Views that already have a parent are not added again, since Android's
        // addView throws for them.
        if (container != null && container.parent == null) {
            view.addView(container)
        } else if (child.componentView.parent == null) {
            view.addView(child.componentView)
        }

        if (!children.contains(child)) children.add(child)
    }

    fun updateLabels() {
        val allLabels = collectAllLabels()
        if (allLabels.isNotEmpty()) {
            // The labels update at the same time in fentenoScope. updateLabels returns before they
            // finish.
            fentenoScope.launch {
                allLabels.map { label ->
                    async { label.updateText() }
                }.awaitAll()
            }
        }
    }

    /**
     * Goes depth-first through nested containers, so labels come back in child order.
     */
    private fun collectAllLabels(): List<LabelView> = children.flatMap { child ->
        when (child) {
            is ContainerView<*> -> child.collectAllLabels()
            is LabelView -> listOf(child)
            else -> emptyList()
        }
    }
}
