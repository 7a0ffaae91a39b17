package io.fenteno.models.presentation

/**
 * How a presentation reached the screen, sent with the viewed event: displayed by the SDK in its own
 * screen, handed to the app as a fragment, or fetched by the app first and displayed afterwards.
 */
enum class PresentationDisplayMethod {
    FETCH_DISPLAY,
    FETCH_FRAGMENT,
    FETCH_CONTROLLER,
}
