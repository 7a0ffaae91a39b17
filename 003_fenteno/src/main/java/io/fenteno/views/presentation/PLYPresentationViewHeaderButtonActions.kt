/*
 * Runs a header button's actions through executeActions, whose callback starts them with a null
 * first argument and the model's properties.
 */
package io.fenteno.views.presentation

import io.fenteno.common.executeActions
import io.fenteno.common.start
import io.fenteno.models.HeaderButton

internal suspend fun PLYPresentationView.runHeaderButtonActions(headerButton: HeaderButton) {
    headerButton.actions().executeActions {
        this.start(
            null,
            model.properties()
        )
    }
}
