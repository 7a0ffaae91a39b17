/*
 * Starts each action of the header button in list order, passing no component and the model's
 * properties.
 */
package io.fenteno.views.presentation

import io.fenteno.common.start
import io.fenteno.models.HeaderButton

internal suspend fun PLYPresentationView.displayHeaderButtonActions(headerButton: HeaderButton) {
    headerButton.actions()
        .forEach { action ->
            action.start(null, model.properties())
        }

}
