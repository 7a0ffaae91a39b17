/*
 * Asks the controller to apply the selected presentation using the model's default vendor id, then
 * logs time elapsed since launch.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger

internal suspend fun PLYPresentationView.applySelectedPresentation() {
    val defaultVendorId = model.presentation?.defaultPresentationVendorId
    PLYPresentationViewController.applySelectedForPresentation(
        null,
        defaultVendorId
    )
    PLYLogger.internalLog("Finished apply selected for Presentation after ${launchedTime.elapsedNow()}")
}
