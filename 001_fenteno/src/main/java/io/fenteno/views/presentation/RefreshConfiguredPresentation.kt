/*
 * Refreshes the view from a cached presentation, looked up by the view request's ids, once the
 * configuration has been checked. An invalid configuration posts a failed close action, fails the
 * pending action and returns without refreshing. For a preview presentation with an intro offer, a
 * long, dismissible snackbar warns about Offer Tag prices before the refresh.
 */
package io.fenteno.views.presentation

import android.graphics.Color
import com.google.android.material.snackbar.Snackbar
import io.fenteno.managers.PLYPresentationManager

internal suspend fun PLYPresentationView.refreshConfiguredPresentation() {
        if (!model.verifyConfiguration()) {
            model.postCloseAction(
                false,
                model.properties
            )
            model.pendingActionFailed("Invalid configuration")
            return
        }

        val presentation = PLYPresentationManager.findCachedPresentation(
            requestId = model.viewRequest?.requestId,
            presentationVendorId = model.viewRequest?.presentationId,
            placementId = model.viewRequest?.placementId
        )

        // A null presentation counts as neither a preview nor an intro offer, so no warning is
        // shown and null is passed to refreshPresentation.
        val showWarning = presentation?.preview ?: false
        val hasIntroOffer = presentation?.previewInfo?.introOffer ?: false
        if (showWarning && hasIntroOffer) {
            val snackbar = Snackbar.make(
                this,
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

        refreshPresentation(presentation)
}
