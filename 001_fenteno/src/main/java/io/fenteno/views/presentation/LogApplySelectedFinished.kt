/*
 * Applies the selection for the presentation's default vendor id with no component, then logs the
 * time elapsed since launch.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger

internal suspend fun PLYPresentationView.logApplySelectedFinished() {
        PLYPresentationViewController.applySelectedForPresentation(
            component = null,
            presentationVendorId = model.presentation?.defaultPresentationVendorId
        )

        PLYLogger.internalLog("Finished apply selected for Presentation after ${launchedTime.elapsedNow()}")
}
