/*
 * Applies a presentation selection without suspending, on the caller's thread. Reset containers
 * are cleared first, then children, containers and carousels are selected. Views of the previous
 * presentation are set back to normal last.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.ComponentState
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.FentenoView

internal fun PresentationProperties.applySelectedForPresentation(
    resetContainers: List<ContainerView<*>>,
    children: List<FentenoView<out Component>>,
    containers: List<ContainerView<*>>,
    carousels: List<CarouselView>,
    reset: Boolean,
    previousPresentationId: String?,
    childrenToReset: List<FentenoView<out Component>>,
    containersToReset: List<ContainerView<*>>,
    presentationVendorId: String
) {
    // These go to normal before anything is selected.
    resetContainers.forEach { item ->
        item.updateState(ComponentState.normal)
    }

    children.forEach {
        it.updateState(
            ComponentState.selected,
            PresentationAction.SelectPresentation(presentationVendorId)
        )
    }
    containers.forEach {
        it.updateState(
            ComponentState.selected,
            PresentationAction.SelectPresentation(presentationVendorId)
        )
    }
    // Carousels get the presentation id directly instead of a state change.
    carousels.forEach {
        it.selectedPresentation(presentationVendorId)
    }
    // Runs after the new selection, so a view in both children and childrenToReset ends up normal.
    // On a reset or with no earlier id, both reset lists are ignored.
    if (!reset && previousPresentationId != null) {
        childrenToReset.forEach {
            it.updateState(
                ComponentState.normal,
            )
        }
        containersToReset.forEach {
            it.updateState(
                ComponentState.normal,
            )
        }
    }
}
