package io.fenteno.views.presentation

import io.fenteno.ext.ComponentState
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.FentenoView

/**
 * Draws a presentation selection: with [reset], [resetContainers] go back to normal first; then
 * [children] and [containers] are selected and [carousels] scroll to the presentation. Without
 * reset, the views of [previousPresentationId] ([childrenToReset], [containersToReset]) go back to
 * normal last. Must run on the main thread.
 */
internal fun applySelectedContainers(
    resetContainers: List<ContainerView<*>>,
    children: List<FentenoView<out Component>>,
    containers: List<ContainerView<*>>,
    carousels: List<CarouselView>,
    reset: Boolean,
    previousPresentationId: String?,
    childrenToReset: List<FentenoView<out Component>>,
    containersToReset: List<ContainerView<*>>,
    presentationVendorId: String?
) {
    val action = PresentationAction.SelectPresentation(presentationVendorId)
    if (reset) {
        resetContainers.forEach { it.updateState(ComponentState.normal, action) }
    }
    children.forEach { it.updateState(ComponentState.selected, action) }
    containers.forEach { it.updateState(ComponentState.selected, action) }
    carousels.forEach { it.selectedPresentation(presentationVendorId) }

    if (!reset && previousPresentationId != null) {
        childrenToReset.forEach { it.updateState(ComponentState.normal) }
        containersToReset.forEach { it.updateState(ComponentState.normal) }
    }
}
