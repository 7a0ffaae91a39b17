/*
 * Finishes showing a presentation view once its content is ready. On the first call only, it logs
 * the rendering time, sets up the back and header buttons, requests insets, emits a viewed event
 * unless an orientation change caused the reload, fires the loaded callback and marks the view
 * loaded. Every call then hides the progress indicator, shows the content and logs the launch
 * duration.
 */
package io.fenteno.views.presentation

import android.view.View
import androidx.core.view.ViewCompat
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYEventManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PLYPresentationView.onPresentationLoaded(scope: CoroutineScope) {

    // The isLoaded flag makes this block run once per view, so later calls only swap visibility
    // and log.
    if (!isLoaded) {

        val rendering = renderingTime.elapsedNow()
        val presentationId = model.presentation?.vendorId ?: "unknown"

        PLYLogger.internalLog("Rendering duration: $rendering for $presentationId")

        model.presentation?.backButton()?.let { buttonModel ->
            displayHeaderButton(buttonModel, backButtonContainer, backButtonIcon, backButtonText, isBackButton = true)
        }

        model.presentation?.headerButton()?.let { buttonModel ->
            scope.launch {
                runHeaderButton(buttonModel, this@onPresentationLoaded)
            }
        }

        ViewCompat.requestApplyInsets(this)

        // The shared orientation flag is read and then cleared, so only the first load after a
        // rotation skips the impression event.
        val isChangingOrientation = PLYPresentationViewController.isChangingOrientation
        PLYPresentationViewController.isChangingOrientation = false

        // Only send presentation impression when it has not been triggered by an orientation change
        if (!isChangingOrientation) {
            val launchedTime = launchedTime.elapsedNow()
            PLYEventManager.newEvent(
                PLYEvent.PresentationViewed(
                    loadingTime = model.presentation?.requestDuration,
                    displayDuration = launchedTime,
                    renderingDuration = rendering,
                    displayMethod = model.viewRequest?.displayMethod,
                    presentation = model.presentation?.toPublic()
                )
            )
        }

        callbackPaywallLoaded?.invoke(true)
        callbackPaywallLoaded = null
        isLoaded = true
    }

    contentLoadingProgress.visibility = View.GONE
    contentLayout.visibility = View.VISIBLE

    PLYLogger.internalLog("Launched duration: ${launchedTime.elapsedNow()}")
}
