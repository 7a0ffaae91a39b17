/*
 * Resets the presentation properties to their default selection while holding the controller's
 * shared mutex; null properties do nothing.
 */
package io.fenteno.views.presentation

import kotlinx.coroutines.sync.withLock

internal suspend fun PLYPresentationViewController.restoreDefaultSelectionState(
    presentationProperties: PresentationProperties?,
) {
    PLYPresentationViewController.mutex.withLock {
        presentationProperties?.restoreDefaultSelectionState()
    }
}
