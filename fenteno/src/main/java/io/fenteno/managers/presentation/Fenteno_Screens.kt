package io.fenteno.managers.presentation

import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.fireLoadedImpressionIfNeeded
import io.fenteno.views.presentation.PLYPresentationViewController

/**
 * Closes every Fenteno screen (presentations and flows) with the close reason
 * [PLYCloseReason.PROGRAMMATIC].
 */
fun Fenteno.closeAllScreens() {
    PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(closeReason = PLYCloseReason.PROGRAMMATIC))
    val flowListener = PLYPresentationViewController.getFlowListener()
    if (flowListener != null) {
        flowListener.onCloseRequested(true)
    } else {
        PLYPresentationViewController.selfClose(all = true)
    }
}

/**
 * Tells the SDK that the app has shown its own screen for the client presentation [presentation]:
 * the presentation becomes the one on screen and its viewed event is sent.
 */
fun Fenteno.clientPresentationDisplayed(presentation: PLYPresentationBase.Loaded) {
    presentation.fireLoadedImpressionIfNeeded()
}
