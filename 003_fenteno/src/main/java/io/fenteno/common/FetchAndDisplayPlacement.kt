package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

/**
 * Fetches a placement by ID and displays the presentation.
 * Does NOT notify observers after display.
 *
 * @param id The placement identifier
 * @param properties Current properties from the viewController
 * @param transition Optional transition for the displayed presentation
 */
internal suspend fun fetchAndDisplayPlacement(
    id: String,
    properties: PresentationProperties?,
    transition: PLYTransition?
) {
    // Create request with placementId
    val request = PLYPresentationRequest(
        placementId = id,
        backgroundColor = properties?.presentation?.backgroundColor(),
        previousPresentation = properties?.presentation?.toPublic()
    )

    // resetToNormalState runs on both paths: after a successful fetch but before display, and in
    // the failure branch.
    try {
        val result = Fenteno.fetchAsyncPresentationInternal(request)

        PLYPresentationViewController.resetToNormalState(properties)

        val activity = PLYPresentationViewController.currentActivity
        // Without a current activity, display uses the context from PLYManager.requireContext().
        val context = activity ?: PLYManager.requireContext()
        result.display(context, transition)
    } catch (e: CancellationException) {
        throw e // Let coroutine cancellation propagate
    } catch (e: Throwable) {
        PLYPresentationViewController.resetToNormalState(properties)
        PLYLogger.e("Error fetching presentation for openPlacement action", e)
    }
}
