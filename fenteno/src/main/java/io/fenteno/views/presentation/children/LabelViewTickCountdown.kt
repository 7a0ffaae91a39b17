package io.fenteno.views.presentation.children

/**
 * One second of a running countdown: the label's text is computed again, so the countdown tags
 * show the time left from the label's countdown date. Runs on the main thread, as it updates the
 * view.
 */
internal suspend fun tickCountdown(labelView: LabelView) {
    labelView.updateText()
}
