/*
 * Provides two suspend entry points on Fenteno that configure PLYManager on first use and then
 * work with presentations. displayAsyncPresentation builds a presentation for a placement with the
 * PLYPresentation builder and hands it to display. fetchAsyncPresentationInternal asks
 * PLYPresentationManager directly, converts the result to its public Loaded form, logs its
 * metadata and attaches the caller's request.
 */
package io.fenteno.managers.presentation

import android.content.Context
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.display
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Extension forms of [Fenteno.displayAsyncPresentation] and
 * [Fenteno.fetchAsyncPresentationInternal].
 */
suspend fun Fenteno.displayAsyncPresentation(
    context: Context,
    placementId: String,
    transition: PLYTransition? = null,
    callback: ((PLYPresentationOutcome) -> Unit)? = null,
): PLYPresentationBase.Loaded {
    // Configure the SDK first if it hasn't been configured yet.
    if (!PLYManager.isConfigured) {
        PLYManager.configure()
    }
    // Only the placement id is set in the builder, and the transition and callback go to display
    // instead.
    val prepared = PLYPresentation {
        placementId(placementId)
    }
    return prepared.display(context, transition, callback)
}

// Fetches the presentation for the request and returns its public form with the request attached.
internal suspend fun Fenteno.fetchAsyncPresentationInternal(
    request: PLYPresentationRequest,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
): PLYPresentationBase.Loaded {
    if (!PLYManager.isConfigured) {
        PLYManager.configure()
    }
    val internalPresentation = try {
        // fromOutside is true here, the same flag the preloader passes.
        PLYPresentationManager.getPresentation(
            presentationRequest = request,
            displayMode = displayMode,
            fromOutside = true,
        )
    } catch (t: Throwable) {
        // Rethrows the cancellation instead of reporting it when the coroutine was cancelled.
        currentCoroutineContext().ensureActive()
        // Every failure except cancellation is logged first.
        PLYLogger.e("Fetch presentation failed ${t.message}", t)
        // A PLYError is rethrown unchanged, and any other Throwable is wrapped in PLYError.Unknown
        // around an IllegalStateException that keeps the original message and cause.
        throw (t as? PLYError)
            ?: PLYError.Unknown(IllegalStateException("Unable to retrieve presentation\n${t.message}", t))
    }

    val presentation = internalPresentation.toPublic()

    // Metadata is optional, and nothing is logged when it is null.
    presentation.metadata?.log()

    // The request is attached with copy, so the returned object carries the caller's request and
    // not whatever toPublic set.
    return presentation.copy(request = request)
}
