/*
 * Suspends the calling coroutine for the header button's delay, then displays that button.
 */
package io.fenteno.views.presentation

import io.fenteno.models.HeaderButton
import kotlinx.coroutines.delay

internal suspend fun PLYPresentationView.displayHeaderButtonAfterDelay(headerButton: HeaderButton) {
        delay(headerButton.delay)

        displayHeaderButton(headerButton)
}
