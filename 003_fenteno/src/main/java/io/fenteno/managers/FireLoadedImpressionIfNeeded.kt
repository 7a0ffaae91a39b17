/*
 * Starts a session for a loaded presentation, then emits its presentation-viewed event.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYPresentationBase

internal fun PLYPresentationBase.Loaded.fireLoadedImpressionIfNeeded() {
    PLYPresentationManager.apply {
        // Inside apply, plain this is the manager, so the label points at the Loaded receiver.
        sessionStarted(this@fireLoadedImpressionIfNeeded)
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(presentation = this@fireLoadedImpressionIfNeeded))
    }
}
