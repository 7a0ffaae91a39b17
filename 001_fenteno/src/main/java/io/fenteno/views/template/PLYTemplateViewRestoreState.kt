package io.fenteno.views.template

internal suspend fun restoreViewControllerState() {
    // Suspends until PLYViewController has restored its state.
    PLYViewController.restoreState()
}
