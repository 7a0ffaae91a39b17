/*
 * Switches to the Main dispatcher and passes every argument, unchanged and in the same order, to
 * applySelectedContainers, so the selection updates on the views run on the UI thread even when
 * this is called from a background coroutine.
 */
package io.fenteno.views.presentation

import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies the selected state to the given views on the Main thread.
 */
internal suspend fun applySelectedOnMainThread(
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
    // withContext suspends the caller until the block finishes, so this function returns only
    // after the selection has been applied.
    withContext(Dispatchers.Main) {
        applySelectedContainers(
            resetContainers,
            children,
            containers,
            carousels,
            reset,
            previousPresentationId,
            childrenToReset,
            containersToReset,
            presentationVendorId
        )
    }
}
