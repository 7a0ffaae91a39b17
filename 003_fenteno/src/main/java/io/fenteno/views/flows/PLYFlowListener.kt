package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Callback contract between a flow and its host. onPresentationRequest is a suspend function, so
 * it can only be called from a coroutine or another suspend function, while every other method is
 * synchronous. Its request parameter is nullable, so implementations must accept a null request.
 */
internal interface PLYFlowListener {

    /**
     * Called when a flow branch navigates to the next step.
     *
     * @param actionId The id of the action that triggered navigation.
     * @param isConditional Whether this navigation comes from a conditional branch.
     * @param transition Optional transition to use for this navigation.
     */
    fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?)

    /**
     * Called when the flow requests to close the current presentation.
     *
     * @param all If true, close all presentations; otherwise close just the current one.
     */
    fun onCloseRequested(all: Boolean)

    /**
     * Called when a child presentation needs to be created.
     * The listener should create and return a PLYPresentationView for the request.
     *
     * @param context The context to use for creating the presentation view.
     * @param request The request describing the presentation to load.
     *
     * @return The PLYPresentationView to display, or null if loading fails.
     */
    suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView?

    /**
     * Called when a new presentation has been loaded and is ready to display.
     *
     * @param presentation The newly loaded presentation.
     */
    fun onPresentationReady(presentation: PLYPresentationBase.Loaded)

    /**
     * Called when a custom screen is loaded and should be injected into the container.
     *
     * @param containerViewId The ID of the container view where the screen should be added.
     * @param customScreen The custom screen to display, or null.
     * @param presentation The complete presentation information for context.
     */
    fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded
    )
}
