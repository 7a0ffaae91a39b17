/*
 * Checks the model's configuration before refreshing. If the configuration is invalid, it posts a
 * close action and fails the pending action, and no refresh happens. Otherwise it resolves the
 * presentation from the view request's ids and shows a long, dismissible snackbar warning for
 * previews with intro offers. It then passes the resolved presentation, which may be null, to
 * refreshPresentation.
 */
package io.fenteno.views.presentation

import android.graphics.Color
import com.google.android.material.snackbar.Snackbar
import io.fenteno.internal.presentation.PresentationRegistry

internal suspend fun PLYPresentationView.verifyAndRefresh() {
    val isValidConfiguration = model.verifyConfiguration()
    if (!isValidConfiguration) {
        model.postCloseAction(false, model.properties)
        model.pendingActionFailed("Invalid configuration")
        return
    }

    val presentation = PresentationRegistry.resolve(
        model.viewRequest?.requestId,
        model.viewRequest?.presentationId,
        model.viewRequest?.placementId
    )
    val isPreview = presentation?.preview == true
    val isIntroOffer = presentation?.previewInfo?.introOffer ?: false

    // Both flags fall back to false when no presentation resolves, so the warning needs a resolved
    // preview.
    if (isPreview && isIntroOffer) {
        val snackbar = Snackbar.make(
            this,
            "Prices from Offer Tags may be inaccurate if your Google account isn\u2019t eligible for intro offers",
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction("Dismiss") {
            snackbar.dismiss()
        }
        snackbar.setTextMaxLines(5)
        snackbar.setActionTextColor(Color.WHITE)
        snackbar.show()
    }

    refreshPresentation(presentation)
}
