/*
 * Finishes showing a presentation view once its content is ready. The one-time block runs only
 * while isLoaded is false: it sets up header buttons, tells the flow manager, emits the viewed
 * event at most once, fires the loaded callback, then sets isLoaded. Hiding the progress indicator
 * and showing the content happen on every call. The header button work is launched in the caller's
 * scope, so it can finish after this returns.
 */
package io.fenteno.views.presentation

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.flows.PLYFlowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PLYPresentationView.finishLoadedDisplay(scope: CoroutineScope) {
    if (!isLoaded) {
        val renderingDuration = renderingTime.elapsedNow()
        val presentationId = model.presentation?.vendorId ?: "unknown"
        PLYLogger.internalLog("Rendering duration: $renderingDuration for $presentationId")

        model.presentation?.backButton()?.let {
            displayHeaderButton(it, backButtonContainer, backButtonIcon, backButtonText, isBackButton = true)
        }
        model.presentation?.headerButton()?.let {
            scope.launch {
                runHeaderButton(it, this@finishLoadedDisplay)
            }
        }

        // Asks for window insets to be sent again once the header buttons are set up.
        ViewCompat.requestApplyInsets(this)

        model.presentation?.let { internalPresentation ->
            if (internalPresentation.flow != null) {
                val presentation = internalPresentation.toPublic()
                PLYFlowManager.update(presentation)
                // The loaded notice and flowDisplayed are sent only when the flow manager queue is
                // empty, while onPresentationReady is sent either way.
                if (PLYFlowManager.queue.isEmpty()) {
                    PLYFlowManager.notifyPresentationLoaded(presentation)
                    PLYFlowManager.flowDisplayed(presentation.flow)
                }
                PLYPresentationViewController.getFlowListener()?.onPresentationReady(presentation)
            } else {
                PLYFlowManager.pause()
            }
        }

        // The orientation flag is read and then cleared, so a rotation suppresses the viewed event
        // only for this one load.
        val isOrientationChanging = PLYPresentationViewController.isChangingOrientation
        PLYPresentationViewController.isChangingOrientation = false

        if (!isOrientationChanging && !hasEmittedViewedEvent) {
            val duration = launchedTime.elapsedNow()
            val presentation = model.presentation?.toPublic()
            val requestDuration = model.presentation?.requestDuration
            val displayMethod = model.viewRequest?.displayMethod
            PLYEventManager.newEvent(
                PLYEvent.PresentationViewed(
                    requestDuration,
                    duration,
                    renderingDuration,
                    displayMethod,
                    presentation
                )
            )
            hasEmittedViewedEvent = true
        }

        // The callback is cleared after it is invoked, so it fires only once.
        callbackPaywallLoaded?.invoke(true)
        callbackPaywallLoaded = null

        isLoaded = true
    }

    contentLoadingProgress.isVisible = false

    contentLayout.visibility = View.VISIBLE

    PLYLogger.internalLog("Launched duration: ${launchedTime.elapsedNow()}")
}
