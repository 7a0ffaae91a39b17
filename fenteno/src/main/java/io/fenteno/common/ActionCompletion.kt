package io.fenteno.common

/**
 * How the step of one action ends: at once, or when a later event (a purchase state, the user
 * leaving the web checkout) settles the [ExecutableAction] handed to the screen.
 */
internal sealed class ActionCompletion {

    /** The action is done once its call has returned. */
    object Immediate : ActionCompletion()

    /** The action is done when [action] completes or fails. */
    class Pending(val action: ExecutableAction) : ActionCompletion()

    /**
     * Suspends until the action is done; a failed action throws [ActionFailedException].
     */
    suspend fun await() {
        if (this is Pending) action.completion.await()
    }
}
