package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Awaitable session bound to a single [PLYPresentationBase.Loaded].
 */
public class PLYPresentationSession internal constructor(
    public val presentation: PLYPresentationBase.Loaded,
) {

    /**
     * The terminal state observed at construction time, if the presentation
     * was already dismissed/errored when this Session took its snapshot.
     * [await] ignores this exact instance so it does not resolve on a stale terminal.
     */
    private val staleTerminal: PLYPresentationState? =
        presentation.state.value.takeIf { it.isTerminal }

    /** First terminal observed by [await]; later calls return the same result. */
    private val ownTerminal = AtomicReference<PLYPresentationState?>(null)

    /** Exposed for callers that want the raw state stream. */
    public val state: StateFlow<PLYPresentationState> get() = presentation.state

    /**
     * Suspend until the engine dismisses (or errors) the presentation and
     * return its [PLYPresentationOutcome]. Cancels with the coroutine, so
     * callers should bound it with `withTimeout` or a `Job`.
     */
    public suspend fun await(): PLYPresentationOutcome {
        // Later calls reuse the stored terminal, so repeated awaits return or throw the same
        // result without suspending.
        val terminal = ownTerminal.get() ?: run {
            // Identity check: only the exact snapshot instance is skipped, so a new Dismissed or
            // Error emitted later still resolves, even if it equals the stale one.
            val observed = presentation.state.first { it.isTerminal && it !== staleTerminal }
            // When concurrent awaits race, the first stored terminal wins and every caller reads
            // it back, so all return the same outcome.
            ownTerminal.compareAndSet(null, observed)
            ownTerminal.get() ?: observed
        }
        // An Error terminal rethrows the same error object on every call.
        return when (terminal) {
            is PLYPresentationState.Dismissed -> terminal.outcome
            is PLYPresentationState.Error -> throw terminal.error
            else -> throw PLYError.Unknown(IllegalStateException("await() resumed on a non-terminal state: $terminal"))
        }
    }

    private val PLYPresentationState.isTerminal: Boolean
        get() = this is PLYPresentationState.Dismissed || this is PLYPresentationState.Error
}
