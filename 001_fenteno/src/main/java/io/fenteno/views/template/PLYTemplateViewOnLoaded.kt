package io.fenteno.views.template

import io.fenteno.ext.PLYLogger

internal suspend fun PLYTemplateView.applySelectedOnLoad() {
    // Selects the current controller's default presentation vendor with no presentation, then the
    // plan.
    PLYViewController.applySelectedForPresentation(null, presentationVendorId = PLYViewController.getCurrent()?.presentation?.defaultPresentationVendorId)
    applySelectedForPlan(callInProgressToPurchase = true)
    PLYLogger.internalLog("Finished apply selected in ${System.currentTimeMillis() - launchedTimeMs}")
}
