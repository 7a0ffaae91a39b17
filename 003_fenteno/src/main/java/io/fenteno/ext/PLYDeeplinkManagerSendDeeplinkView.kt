package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Dispatches a deeplink through the UI handler, then hands it to [openDeeplinkActivity] with the
 * loaded presentation.
 */
internal suspend fun PLYDeeplinkManager.sendDeeplinkView(deeplink: PLYDeepLink) {
    // If uiHandler is null at this point, loadedPresentation is null and the activity still opens.
    val loadedPresentation = Fenteno.uiHandler?.onDeeplinkTriggered(deeplink)

    openDeeplinkActivity(deeplink, loadedPresentation)
}
