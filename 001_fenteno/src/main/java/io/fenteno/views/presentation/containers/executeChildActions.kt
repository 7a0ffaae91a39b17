/*
 * Passes a component's actions to executeActions, whose block calls the child view's launchAction
 * with the block's receiver.
 */
package io.fenteno.views.presentation.containers

import io.fenteno.common.executeActions
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView

internal suspend fun executeChildActions(component: Component, childView: FentenoView<out Component>) {
    component.actions().executeActions { childView.launchAction(this) }
}
