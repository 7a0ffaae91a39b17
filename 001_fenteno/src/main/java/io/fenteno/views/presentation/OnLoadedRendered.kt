/*
 * Completes setup after the presentation has rendered. Only on the first call, tracked by
 * isLoaded, it logs the render time, schedules the header button, passes the presentation to the
 * flow manager (or pauses the flow manager when there is no flow) and emits a viewed event unless
 * the orientation is changing. Every call then hides the progress indicator and shows the content.
 */
package io.fenteno.views.presentation

import android.view.View
import androidx.core.view.ViewCompat
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYEventManager
import io.fenteno.ext.PLYEvent
import io.fenteno.views.flows.PLYFlowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PLYPresentationView.onLoadedRendered(scope: CoroutineScope) {

        if (!isLoaded) {
            val renderDuration = renderingTime.elapsedNow()

            val presentationId = model.presentation?.vendorId ?: "unknown"
            PLYLogger.internalLog("Rendering duration: $renderDuration for $presentationId")

            // Launched in the given scope rather than awaited, so the button's delay does not hold
            // back the rest of this setup.
            model.presentation?.headerButton()?.let { headerButton ->
                scope.launch {
                    delay(headerButton.delay)
                    displayHeaderButton(headerButton)
                }
            }

            ViewCompat.requestApplyInsets(this)

            model.presentation?.let { internalPresentation ->
                if (internalPresentation.flow != null) {
                    val presentation = internalPresentation.toPublic()
                    PLYFlowManager.update(presentation)
                    // The loaded and displayed notifications go out only when the flow queue is
                    // empty after the update.
                    if (PLYFlowManager.queue.isEmpty()) {
                        PLYFlowManager.notifyPresentationLoaded(presentation)
                        PLYFlowManager.flowDisplayed(presentation.flow)
                    }
                } else {
                    PLYFlowManager.pause()
                }
            }

            if (!PLYPresentationViewController.isChangingOrientation) {
                PLYEventManager.newEvent(
                    PLYEvent.PresentationViewed(
                        loadingTime = model.presentation?.requestDuration,
                        displayDuration = launchedTime.elapsedNow(),
                        renderingDuration = renderDuration,
                        displayMethod = model.viewRequest?.displayMethod,
                        presentation = model.presentation?.toPublic()
                    )
                )
                PLYPresentationViewController.isChangingOrientation = false
            }

            // Cleared after being invoked, so the loaded callback fires at most once.
            callbackPaywallLoaded?.invoke(true)
            callbackPaywallLoaded = null

            isLoaded = true
        }

        contentLoadingProgress.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE

        PLYLogger.internalLog("Launched duration: ${launchedTime.elapsedNow()}")
}
