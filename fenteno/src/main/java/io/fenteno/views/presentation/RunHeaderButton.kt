package io.fenteno.views.presentation

import io.fenteno.models.HeaderButton

/**
 * Shows the header (close) button of [view] once its delay has passed. Launched apart from the
 * rest of the load handling, so the delay holds nothing up.
 */
internal suspend fun runHeaderButton(headerButton: HeaderButton, view: PLYPresentationView) {
    view.displayHeaderButtonAfterDelay(headerButton)
}
