package io.fenteno.views.presentation

/**
 * Asks the last registered listener to restore its state.
 */
internal fun restoreLastListener() {
    // Only the most recently added listener is asked. With none registered, nothing happens.
    PLYPresentationViewController.listeners.lastOrNull()?.restoreState()
}
