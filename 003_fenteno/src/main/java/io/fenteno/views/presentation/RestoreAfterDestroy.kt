/*
 * Restarts the presentation session for a presentation rebuilt after being destroyed. Only while
 * the view is attached to a window does it restore focus on TV devices and then the saved state.
 */
package io.fenteno.views.presentation

import io.fenteno.common.getDeviceType
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Presentation

internal suspend fun PLYPresentationView.restoreAfterDestroy(
    lastPresentation: Presentation,
    lastProperties: PresentationProperties
) {
    PLYPresentationManager.sessionStarted(lastPresentation.toPublic())

    if (context.getDeviceType() == "TV" && isAttachedToWindow) {
        PLYPresentationViewController.setupFocus(lastProperties)
    }

    if (isAttachedToWindow) {
        PLYPresentationViewController.restoreState(lastProperties)
    }
}
