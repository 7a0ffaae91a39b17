/*
 * Tracks the container views built for one presentation and drives their selection state.
 * Construction walks the component tree to count the containers it expects. Views then register
 * through addContainer, which calls PLYViewController.onContainersLoaded when the count reaches
 * 95% of that total. Plan and presentation selection store the new id, match set-up containers and
 * their children by the first action of each component, and update their state on the main
 * dispatcher. restoreState clears both stored ids and reapplies them through PLYViewController,
 * while lifecycle calls go only to containers that report isSetup.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.views.FentenoView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a data class, equals, hashCode and copy use only the four constructor properties, so
 * numberOfContainers is left out of them; copy runs init again and recounts from
 * presentation.root.
 */
data class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    var selectedPlanId: String? = null,
    var selectedPresentationId: String? = null) {

    /**
     * Declared before the init block so its zero initializer runs first; placed after init, this
     * line would wipe out the count that countNumberOfContainers builds.
     */
    var numberOfContainers = 0

    init {
        // count number of containers to know when 95% of them are loaded
        countNumberOfContainers(presentation.root)
    }

    /**
     * Filters a snapshot copy of containers, so callers iterate a list that later addContainer
     * calls cannot change; containers not yet set up are skipped by every selection and lifecycle
     * method below.
     */
    private fun containersSetup(): List<ContainerView<*>> = containers.toList().filter { it.isSetup()  }

    private fun hasComponent(component: Component?): Boolean {
        if (component == null) return true
        val containerComponent = containersSetup().firstOrNull { it.component == component }
        val childComponent = containersSetup().flatMap { it.children }.firstOrNull { it.component == component }
        return containerComponent != null || childComponent != null
    }

    // Use this function to store a new container in the list
    fun addContainer(containerView: ContainerView<*>) {
        // check to avoid duplicated containers
        if (!containers.contains(containerView)) {
            // The threshold is checked only on a real insertion and compared with equality, so the
            // callback fires when the size hits the target exactly. For example, 30 counted
            // containers give 28.5, rounded to 29; with 10, the 9.5 rounds up to 10, so every
            // container is needed; a count of 0 gives a target of 0, which a list that has just
            // grown can never equal.
            containers.add(containerView)
            // consider that all containers are loaded when 95% of them are loaded
            if (containers.size == (numberOfContainers * 0.95).roundToInt()) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    /**
     * Searches top-level containers, then their children, for the first one whose first action is
     * select_presentation and asks its view for focus; the child search runs second, so when both
     * exist the child's request is the later one.
     */
    fun setupFocus() {
        containersSetup()
            .filter { it.component.actions().isNotEmpty() }
            .firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }
            ?.componentView?.requestFocus()

        containersSetup()
            .flatMap { it.children }
            .filter { it.component.actions().isNotEmpty() }
            .firstOrNull { it.component.actions().firstOrNull()?.type == ActionType.select_presentation }
            ?.componentView?.requestFocus()
    }

    /**
     * With reset, top-level containers tied to any other plan go back to normal; without it, the
     * plan stored before this call is unselected instead. Both branches run on the main dispatcher
     * inside coroutineScope, so the call returns only after the launched unselect and the
     * selection block have both finished.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String, reset: Boolean) {

        // The stored id is replaced before matching, so previousPlanVendorId is the only record of
        // the old plan used for the unselect below.
        val previousPlanVendorId = this@PresentationProperties.selectedPlanId
        this@PresentationProperties.selectedPlanId = planVendorId
        PLYEvent.selectedPlan = planVendorId

        // The match lists are built on the calling thread before switching to Main; a purchase
        // action with a null planVendorId matches every plan, so generic purchase components are
        // selected whichever plan is chosen.
        val componentsToSelect = containersSetup().flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.purchase &&
                                    action.planVendorId == null
                            )
                            ||
                            action?.planVendorId == planVendorId
                    )
        }
        val containersToSelect = containersSetup().filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.purchase &&
                                    action.planVendorId == null
                            ) ||
                            action?.planVendorId == planVendorId
                    )
        }

        // Only top-level containers are checked here; children tied to another plan are not reset
        // by this list.
        val previousComponentsToUnselect = if (reset) {
            containersSetup().filter {
                val action = it.component.actions().firstOrNull()
                action?.planVendorId != null && action?.planVendorId != planVendorId
            }
        } else listOf()


        // Every set-up CarouselView is passed the plan id, whatever its own first action is.
        val carouselsContainersToSelect = containersSetup().mapNotNull { it as? CarouselView }
        coroutineScope {
            launch(Dispatchers.Main) {
                // unselect the previous plan when not resetting
                if (!reset && previousPlanVendorId != null) {
                    removeSelectedForPlan(previousPlanVendorId)
                }
            }
            withContext(Dispatchers.Main) {
                for (container in previousComponentsToUnselect) {
                    (container as FentenoView<*>).updateState(ComponentState.normal)
                }

                for (view in componentsToSelect) {
                    view.updateState(ComponentState.selected, ActionType.select_plan)
                }
                for (view in containersToSelect) {
                    view.updateState(ComponentState.selected, ActionType.select_plan)
                }
                for (carousel in carouselsContainersToSelect) {
                    carousel.selectedPlan(planVendorId)
                }
            }
        }
    }

    /**
     * Uses the same match rule as applySelectedForPlan, so unselecting the old plan also returns
     * purchase actions without a planVendorId to normal.
     */
    private fun removeSelectedForPlan(planVendorId: String) {
        val componentsToSelect = containersSetup().flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.purchase &&
                                    action.planVendorId == null
                            )
                            ||
                            action?.planVendorId == planVendorId
                    )
        }

        val containersToSelect = containersSetup().filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.purchase &&
                                    action.planVendorId == null
                            )
                            ||
                            action?.planVendorId == planVendorId
                    )
        }

        for (view in componentsToSelect) {
            view.updateState(ComponentState.normal)
        }
        for (container in containersToSelect) {
            (container as FentenoView<*>).updateState(ComponentState.normal)
        }
    }

    /**
     * Same flow as applySelectedForPlan but for open_presentation actions, except that it returns
     * at once when the id equals the stored one and does not set PLYEvent.
     */
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String, reset: Boolean) {

        if (this@PresentationProperties.selectedPresentationId == presentationVendorId) {
            return
        }

        val previousPresentationVendorId = this@PresentationProperties.selectedPresentationId
        this@PresentationProperties.selectedPresentationId = presentationVendorId

        // Local functions rather than values, so the matches are recomputed after the delay below
        // and include containers that finished setup meanwhile; previousComponentsToUnselect is
        // still taken before the delay.
        fun componentsToSelect() = containersSetup().flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.open_presentation &&
                                    action.presentationVendorId == null
                            )
                            ||
                            action?.presentationVendorId == presentationVendorId
                    )
        }

        fun containersToSelect() = containersSetup().filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.open_presentation &&
                                    action.presentationVendorId == null
                            ) ||
                            action?.presentationVendorId == presentationVendorId
                    )
        }

        val previousComponentsToUnselect = if (reset) {
            containersSetup().filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId != null && action?.presentationVendorId != presentationVendorId
            }
        } else listOf()

        // nothing to select yet, wait before applying the selection
        if (containersToSelect().isEmpty() && componentsToSelect().isEmpty()) {
            // A single 500 ms wait with no retry; if nothing matches afterwards, the selection
            // loops find nothing while carousels are still notified.
            delay(500)
        }

        // Collected after the delay, so carousels set up during the wait are included.
        val carouselsContainersToSelect = containersSetup().mapNotNull { it as? CarouselView }

        coroutineScope {
            launch(Dispatchers.Main) {
                // unselect the previous presentation when not resetting
                if (!reset && previousPresentationVendorId != null) {
                    removeSelectedForPresentation(previousPresentationVendorId)
                }
            }
            withContext(Dispatchers.Main) {
                for (container in previousComponentsToUnselect) {
                    (container as FentenoView<*>).updateState(ComponentState.normal)
                }

                for (view in componentsToSelect()) {
                    view.updateState(ComponentState.selected, ActionType.select_presentation)
                }
                for (view in containersToSelect()) {
                    view.updateState(ComponentState.selected, ActionType.select_presentation)
                }
                for (carousel in carouselsContainersToSelect) {
                    carousel.selectedPresentation(presentationVendorId)
                }
            }
        }
    }

    /**
     * Each set-up container's constraint pass runs on the main dispatcher, in list order.
     */
    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            for (container in containersSetup()) {
                container.applyDimensionsConstraints()
            }
        }
    }

    /**
     * Mirrors applySelectedForPresentation's match rule, so open_presentation actions without a
     * presentationVendorId are returned to normal along with the old presentation.
     */
    private fun removeSelectedForPresentation(presentationVendorId: String) {
        val componentsToUnselect = containersSetup().flatMap { it.children }.filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.open_presentation &&
                                    action.presentationVendorId == null
                            )
                            ||
                            action?.presentationVendorId == presentationVendorId
                    )
        }

        val containersToUnselect = containersSetup().filter {
            val action = it.component.actions().firstOrNull()
            (
                    (
                            action?.type == ActionType.open_presentation &&
                                    action.presentationVendorId == null
                            ) ||
                            action?.presentationVendorId == presentationVendorId
                    )
        }

        for (view in componentsToUnselect) {
            view.updateState(ComponentState.normal)
        }
        for (container in containersToUnselect) {
            (container as FentenoView<*>).updateState(ComponentState.normal)
        }
    }

    /**
     * Containers that were added but are not yet set up receive none of these lifecycle calls.
     */
    fun onDestroy() {
        containersSetup().forEach { it.onDestroy() }
    }

    fun onHidden() {
        containersSetup().forEach { it.onHidden() }
    }

    fun onDisplayed() {
        containersSetup().forEach { it.onDisplayed() }
    }

    /**
     * Each stored id is cleared before the PLYViewController call, so a same-id check like the one
     * in applySelectedForPresentation cannot skip the reapply. The plan is reapplied before the
     * presentation, each with reset true, and then the last listener in the list restores its own
     * state on Main.
     */
    suspend fun restoreState() {
        val planVendorId = selectedPlanId
        selectedPlanId = null
        PLYViewController.applySelectedForPlan(null, planVendorId, true)
        val presentationVendorId = selectedPresentationId
        selectedPresentationId = null
        PLYViewController.applySelectedForPresentation(null, presentationVendorId, true)
        withContext(Dispatchers.Main) {
            PLYViewController.listeners.lastOrNull()?.restoreState()
        }
    }

    /**
     * Adds one per ParentComponent and per Scroll, recursing into children except under a
     * Carousel. For example, a root parent holding a carousel of three items and a scroll around
     * an empty parent gives 4, while leaf components add nothing.
     */
    private fun countNumberOfContainers(root: Component?) {
        if (root is ParentComponent) {
            numberOfContainers++
            when (root) {
                is Carousel -> {
                    // children of a carousel are not counted
                    return
                }
                else -> {
                    for (component in root.components()) {
                        countNumberOfContainers(component)
                    }
                }
            }
        } else if (root is Scroll) {
            numberOfContainers++
            countNumberOfContainers(root.child)
        }
    }
}
