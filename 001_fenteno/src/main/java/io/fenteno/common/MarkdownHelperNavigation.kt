package io.fenteno.common

import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.Action

/**
 * Starts a navigate action for the given URL.
 *
 * @param url The URL to navigate to.
 */
internal suspend fun navigateToUrl(url: String) {
    // Only the type and the URL are given, and start() decides how the URL opens.
    val action = Action(
        type = ActionType.navigate,
        url = url
    )
    action.start()
}
