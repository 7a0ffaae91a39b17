/*
 * Suspending shorthand that refreshes the label by delegating to its updateText.
 */
package io.fenteno.views.presentation.children

internal suspend fun LabelView.refreshText() {
    updateText()
}
