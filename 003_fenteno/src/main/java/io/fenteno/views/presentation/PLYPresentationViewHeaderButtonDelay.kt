/*
 * Suspends for the header button's configured delay, then shows the button in the view's
 * container, icon and text views.
 */
package io.fenteno.views.presentation

import io.fenteno.models.HeaderButton
import kotlinx.coroutines.delay

internal suspend fun PLYPresentationView.displayHeaderButtonAfterDelay(
    headerButton: HeaderButton
) {
    delay(headerButton.delay)

    displayHeaderButton(
        headerButton,
        buttonContainer,
        buttonIcon,
        buttonText
    )
}
