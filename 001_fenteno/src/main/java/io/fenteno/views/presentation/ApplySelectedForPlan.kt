/*
 * Marks a plan as selected across views and stores it as the current plan. The function returns
 * only after the launched job on the main thread finishes. That job clears the previous plan,
 * resets the given containers, selects children, containers and carousels, and records
 * selectedPlanId last.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.ComponentState
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.models.Styled
import io.fenteno.views.presentation.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun PresentationProperties.applySelectedForPlan(
    planVendorId: String,
    reset: Boolean,
    previousSelectedPlanId: String?,
    resetContainers: List<ContainerView<*>>,
    children: List<FentenoView<*>>,
    containers: List<ContainerView<*>>,
    carousels: List<CarouselView>
) = coroutineScope {
    // If the plan is already the selected one AND no child is in selected state, we return
    if (children.none { (it.component as Styled).state == ComponentState.selected } && selectedPlanId == planVendorId) {
        // Skips all work when the plan is already current and no child shows selected. If even one
        // child is selected, the same plan is applied again. Every child's component must be
        // Styled, or the cast throws.
        return@coroutineScope
    }
    // View updates run on the main dispatcher, and coroutineScope waits for this job.
    launch(Dispatchers.Main) {
        // The old plan is cleared only outside a reset and when an earlier id is known.
        if (!reset && previousSelectedPlanId != null) {
            removeSelectedForPlan(previousSelectedPlanId)
        }

        // Reset containers go back to normal before the new selection is applied.
        resetContainers.forEach { container ->
            container.updateState(ComponentState.normal)
        }

        children.forEach {
            it.updateState(ComponentState.selected, PresentationAction.SelectPlan(planVendorId))
        }
        containers.forEach {
            it.updateState(
                ComponentState.selected,
                PresentationAction.SelectPlan(planVendorId)
            )
        }
        carousels.forEach {
            it.selectedPlan(planVendorId)
        }

        // Set after all views are updated, so the early-return check sees the new id only once the
        // job ends.
        selectedPlanId = planVendorId
    }
}
