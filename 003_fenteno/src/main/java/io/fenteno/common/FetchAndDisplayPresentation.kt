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
 * Fetches a presentation by ID and displays it.
 * Does NOT notify observers after display.
 *
 * @param id The presentation identifier
 * @param properties Current properties from the viewController
 * @param transition Optional transition for the displayed presentation
 */
internal suspend fun fetchAndDisplayPresentation(
    id: String,
    properties: PresentationProperties?,
    transition: PLYTransition?
) {
    try {
        // The transition is not put in the request; it is only passed to display.
        val request = PLYPresentationRequest(
            presentationId = id,
            backgroundColor = properties?.presentation?.backgroundColor(),
            previousPresentation = properties?.presentation?.toPublic()
        )

        val result = Fenteno.fetchAsyncPresentationInternal(request)
        val activity = PLYPresentationViewController.currentActivity
        // Without a current activity, the context from PLYManager.requireContext() is used.
        val context = activity ?: PLYManager.requireContext()
        result.display(context, transition)
    } catch (e: CancellationException) {
        throw e // Let coroutine cancellation propagate
    } catch (e: Throwable) {
        PLYLogger.e("Error displaying presentation $id", e)
    }
}
