/*
 * Feeds the component's actions to executeActions, whose callback forwards to launchAction.
 */
package io.fenteno.views.presentation.views

import io.fenteno.common.executeActions

internal suspend fun FentenoView<*>.executeComponentActions() {
    component.actions().executeActions {
        launchAction(this)
    }
}
