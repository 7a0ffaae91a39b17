/*
 * Pushes an option selection to every view bound to a select: the old selection for that select is
 * removed first, then children and containers get the selected state with a SelectOptions action,
 * and carousels are told separately. Containers can also start their own validation on a default
 * selection.
 */
package io.fenteno.views.presentation

import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.models.Select
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.FentenoView

internal suspend fun PresentationProperties.applySelectedForOptions(
    selectId: String,
    optionsSelected: List<String>,
    children: List<FentenoView<out Component>>,
    containers: List<ContainerView<*>>,
    carousels: List<CarouselView>,
    options: List<String>,
    isDefault: Boolean,
    select: Select?,
) {
    // Runs before any view is updated, so removal of the earlier options happens ahead of the new
    // selected state.
    removeSelectedForOptions(selectId, optionsSelected)
    children.forEach {
        it.updateState(ComponentState.selected, PresentationAction.SelectOptions(selectId, options))
    }
    containers.forEach {
        it.updateState(
            ComponentState.selected,
            PresentationAction.SelectOptions(selectId, options)
        )

        // Validation runs only for a default selection whose select asks for it; a null select
        // skips it.
        if (isDefault && select?.validateOnSelection == true) {
            val validateAllAction =
                it.component.actions?.find { action -> action.type == ActionType.validate_options }

            // Only the first validate_options action of each container is started, with the
            // container's component and these properties.
            validateAllAction?.let { action ->
                action.start(it.component, this)
            }
        }
    }
    // Carousels get the select id and options directly instead of a state change.
    carousels.forEach {
        it.selectedOptions(selectId, options)
    }
}
