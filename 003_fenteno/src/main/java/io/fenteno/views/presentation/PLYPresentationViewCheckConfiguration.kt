/*
 * Validates the model's configuration, then resolves the cached presentation for the view request
 * and refreshes the view with it. An invalid configuration posts a close action and fails the
 * pending action, then returns before any lookup or refresh.
 */
package io.fenteno.views.presentation

import android.graphics.Color
import com.google.android.material.snackbar.Snackbar
import io.fenteno.internal.presentation.PresentationRegistry

internal suspend fun PLYPresentationView.checkConfiguration() {
    val validConfiguration = model.verifyConfiguration()
    if (!validConfiguration) {
        model.postCloseAction(false, model.properties)
        model.pendingActionFailed("Invalid configuration")
        return
    }

    val cachedPresentation = PresentationRegistry.resolve(
        model.viewRequest?.requestId,
        model.viewRequest?.presentationId,
        model.viewRequest?.placementId
    )

    val isPreviewEnabled = cachedPresentation?.preview ?: false
    val isPreviewIntroOfferEnabled = cachedPresentation?.previewInfo?.introOffer ?: false
    // The warning shows only when preview and its intro offer flag are both on; a missing
    // presentation counts as off.
    if (isPreviewEnabled && isPreviewIntroOfferEnabled) {
        val snackbar = Snackbar.make(
            this@checkConfiguration,
            "Prices from Offer Tags may be inaccurate if your Google account isn’t eligible for intro offers",
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction("Dismiss") {
            snackbar.dismiss()
        }

        snackbar.setTextMaxLines(5)
        snackbar.setActionTextColor(Color.WHITE)
        snackbar.show()
    }
    // Runs even when no cached presentation was found, passing null.
    refreshPresentation(cachedPresentation)
}
