/*
 * Wraps a loaded presentation and suspends until it reaches a new Dismissed or Error state, then
 * returns the dismissal outcome or throws the error. The first terminal state it sees is recorded
 * once, so repeated await calls give the same result.
 */
package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Awaits the presentation's next terminal state. A terminal state already present at
 * construction is captured and ignored, so it is not returned by [await].
 */
public class PLYPresentationSession internal constructor(
    public val presentation: PLYPresentationBase.Loaded,
) {
    public val state: StateFlow<PLYPresentationState> get() = presentation.state
    /**
     * Snapshot taken at construction: a Dismissed or Error already present then is skipped by
     * await, compared by identity rather than equality.
     */
    private val staleTerminal: PLYPresentationState? =
        presentation.state.value.takeIf { it.isTerminal() }
    private val ownTerminal = AtomicReference<PLYPresentationState?>(null)

    public suspend fun await(): PLYPresentationOutcome {
        // Concurrent callers may each collect a terminal state, but compareAndSet keeps only the
        // first and every caller reads that one back.
        val captured = ownTerminal.get()
            ?: presentation.state
                .first { it.isTerminal() && it !== staleTerminal }
                .also { ownTerminal.compareAndSet(null, it) }
                .let { ownTerminal.get() ?: it }
        return when (captured) {
            is PLYPresentationState.Dismissed -> captured.outcome
            is PLYPresentationState.Error -> throw captured.error
            else -> throw PLYError.Unknown(IllegalStateException("await() resumed on a non-terminal state: $captured"))
        }
    }

    private fun PLYPresentationState.isTerminal(): Boolean =
        this is PLYPresentationState.Dismissed || this is PLYPresentationState.Error
}
