package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Shows a [PLYPresentationBase.Loaded]: in the SDK's own screen ([displayFlow], a
 * [PLYFlowActivity] with the transition of the presentation), or as a view the app places itself
 * ([buildView]).
 */
internal object PLYPresentationDisplayController {

    /**
     * Starts a [PLYFlowActivity] showing [presentation] with [transition] (else the presentation's
     * own display mode). A deactivated presentation shows nothing: its outcome is delivered at once.
     * The outcome of the screen (close reason, purchase) reaches `onDismissed` and the state of
     * [presentation] when the screen closes.
     *
     * @return false when no context is available, true otherwise
     */
    fun displayFlow(
        presentation: PLYPresentationBase.Loaded,
        context: Context?,
        resolvedRequest: PLYPresentationRequest,
        transition: PLYTransition? = null,
    ): Boolean {
        val nonNullContext = context ?: PLYManager.safeContext ?: return false

        if (presentation.type == PLYPresentationType.DEACTIVATED) {
            PLYLogger.w("Presentation of placement ${presentation.placementId} is deactivated: nothing is displayed")
            val outcome = PLYPresentationOutcome(presentation = presentation)
            presentation.onDismissed?.invoke(outcome)
            presentation.emitState(PLYPresentationState.Dismissed(outcome))
            return true
        }

        val request = resolvedRequest(presentation, resolvedRequest)
            .copy(displayMethod = resolvedRequest.displayMethod ?: PresentationDisplayMethod.FETCH_DISPLAY)
        PLYPresentationManager.displayedPresentation = presentation
        // The outcome reaches the presentation's onDismissed through PLYPresentationManager.sendResultCallback,
        // which reads it when the screen closes (so a callback set after display still gets it). A
        // close callback is still set: it makes the flow manager report the outcome of a screen
        // that has no flow.
        PLYFlowManager.closeCallback = { outcome ->
            PLYLogger.d("Screen ${presentation.screenId} closed: ${outcome.closeReason}")
        }

        PLYLogger.d("Displaying screen ${presentation.screenId} of placement ${presentation.placementId}, flow: ${presentation.flow?.vendorId}")
        val intent = PLYFlowActivity.newIntent(
            nonNullContext,
            presentation.copy(request = request),
            transition ?: presentation.displayMode,
        )
        if (nonNullContext !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        nonNullContext.startActivity(intent)

        presentation.emitState(PLYPresentationState.Displayed)
        presentation.onPresented?.invoke(presentation, null)
        return true
    }

    /**
     * Builds the view of [presentation] for the app's own layout; null for a client or deactivated
     * presentation, which has no paywall to render. [callback] gets the outcome when the view closes.
     *
     * @param restorationToken the view token of a view shown before, so a recreated view finds its state
     */
    fun buildView(
        presentation: PLYPresentationBase.Loaded,
        context: Context,
        displayMode: PLYPresentationDisplayMode,
        requestOverride: PLYPresentationRequest? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
        restorationToken: String? = null,
    ): PLYPresentationView? {
        if (presentation.type == PLYPresentationType.CLIENT || presentation.type == PLYPresentationType.DEACTIVATED) {
            PLYLogger.d("No view built for a ${presentation.type} presentation (screen ${presentation.screenId})")
            return null
        }
        val base = resolvedRequest(presentation, requestOverride ?: presentation.request ?: PLYPresentationRequest())
        val request = if (restorationToken != null) base.copy(viewToken = restorationToken) else base
        request.resultHandler = callback
        return PLYPresentationView(
            context,
            bundleOf(
                PLYPresentationView.ARG_REQUEST to request,
                PLYPresentationView.ARG_DISPLAY_MODE to displayMode.name,
            ),
        )
    }

    /**
     * [request] with the ids, button flags and colors of [presentation], and the id of the fetched
     * presentation, so the view takes it from [io.fenteno.internal.presentation.PresentationRegistry].
     */
    private fun resolvedRequest(
        presentation: PLYPresentationBase.Loaded,
        request: PLYPresentationRequest,
    ): PLYPresentationRequest = request.copy(
        placementId = request.placementId ?: presentation.placementId,
        presentationId = request.presentationId ?: presentation.screenId,
        contentId = request.contentId ?: presentation.contentId,
        requestId = request.requestId ?: presentation.requestId ?: presentation.cachedRequestId,
        displayCloseButton = presentation.displayCloseButton,
        displayBackButton = presentation.displayBackButton,
        backgroundColor = request.backgroundColor ?: presentation.userBackgroundColor?.let { "#%08X".format(it) },
        progressColor = request.progressColor ?: presentation.userProgressColor?.let { "#%08X".format(it) },
        flow = request.flow ?: presentation.flow,
    )
}
