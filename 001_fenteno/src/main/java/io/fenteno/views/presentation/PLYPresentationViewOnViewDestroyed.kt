/*
 * Runs after the presentation view is destroyed. It restarts the presentation session with the
 * last presentation. Only while the view is still attached does it rebind TV focus and restore
 * state from the last properties.
 */
package io.fenteno.views.presentation

import io.fenteno.common.getDeviceType
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Presentation

internal suspend fun PLYPresentationView.onViewDestroyed(
    lastPresentation: Presentation,
    lastProperties: PresentationProperties
) {
    // Restoring data after this event
    PLYPresentationManager.sessionStarted(lastPresentation.toPublic())

    // Rebind focus on Android TV
    if (context.getDeviceType() == "TV" && isAttachedToWindow) {
        PLYPresentationViewController.setupFocus(lastProperties)
    }


    if (isAttachedToWindow) {
        PLYPresentationViewController.restoreState(lastProperties)
    }
}
