package io.fenteno.views.presentation.models

/**
 * Who closed a presentation: the system (back press, swipe, a dismissed screen) or the SDK itself
 * after an action.
 */
sealed class CloseSource {
    data object SYSTEM : CloseSource()

    /**
     * @param all true when every Fenteno screen is closed, not only the current one.
     */
    data class SDK(val all: Boolean) : CloseSource()
}
