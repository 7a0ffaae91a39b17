/*
 * Forwards each state emitted by the model to onStateChanged until collection ends.
 */
package io.fenteno.views.presentation

internal suspend fun PLYPresentationView.collectViewState() {
    model.state.collect {
        onStateChanged(it)
    }
}
