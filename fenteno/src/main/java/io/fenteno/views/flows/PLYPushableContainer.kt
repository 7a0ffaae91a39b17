package io.fenteno.views.flows

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * A flow step shown over the previous ones (drawer, modal, pop-in) that can hold further steps pushed
 * inside it, and that the user may or may not dismiss.
 */
internal interface PLYPushableContainer {

    /** The number of steps pushed inside this container. */
    fun getPushedStepCount(): Int

    /** Shows [presentation] as a new step inside this container. */
    fun pushStep(presentation: PLYPresentationBase.Loaded)

    /** Removes the top pushed step; false when there is none. */
    fun popPushedStep(): Boolean

    /** Whether the user may dismiss this container (back press, swipe, tap outside). */
    fun isDismissible(): Boolean
}
