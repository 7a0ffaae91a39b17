package io.fenteno.ext.presentation

import android.content.Context
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.models.PLYTransition
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// ============================================================
// Client-facing suspend API
// ============================================================

/**
 * DSL to build a `Prepared` via `PLYPresentationBase { ... }`
 * without creating the `Builder` by hand at each call site.
 */
public fun PLYPresentationBase(block: PLYPresentationBase.Builder.() -> Unit): PLYPresentationBase.Prepared {
    val builder = PLYPresentationBase.builder()
    block(builder)
    return builder.build()
}

@Volatile
public var stateMirrorJob: Job? = null

private fun PLYPresentationBase.Prepared.mirrorTerminalStateOf(loaded: PLYPresentationBase.Loaded) {
    // Only one mirror runs at a time; starting a new one stops the previous one's forwarding.
    stateMirrorJob?.cancel()
    val mirrorJob = fentenoScope.launch {
        // Forwards terminal states of the loaded presentation to this Prepared, then stops collecting
        loaded.state.collect { state ->
            if (state.isTerminal) {
                this@mirrorTerminalStateOf.emitState(state)
                // The state flow does not end on its own, so the collecting coroutine is cancelled
                // after the first terminal state is forwarded.
                cancel()
            }
        }
    }
    stateMirrorJob = mirrorJob
    mirrorJob.invokeOnCompletion {
        // Clear the slot only if it still holds this job, so a mirror started later for another
        // presentation is not dropped.
        if (stateMirrorJob === mirrorJob) stateMirrorJob = null
    }
}

/**
 * Fetches the content of the [Prepared]'s reference and turns it into a
 * [PLYPresentationBase.Loaded].
 */
public suspend fun PLYPresentationBase.Prepared.preload(): PLYPresentationBase.Loaded =
    PLYPresentationPreloader.fetchAndLoad(this)

// ============================================================
// Client-facing callback API (Java interop)
// ============================================================

/** Java-callable counterpart of [preload]. */
public fun PLYPresentationBase.Prepared.preload(callback: (PLYPresentationBase.Loaded?, PLYError?) -> Unit) {
    fentenoScope.launch {
        try {
            callback(PLYPresentationPreloader.fetchAndLoad(this@preload), null)
        } catch (c: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of reaching the callback as an
            // error.
            throw c
        } catch (t: Throwable) {
            callback(null, t.toPLYError())
        }
    }
}

// ============================================================
// Display API
// ============================================================

/**
 * Fetches the content of the reference and displays it using coroutines.
 * Equivalent of [preload] followed by displaying the loaded presentation.
 *
 * Suspends until the presentation has been displayed, then returns it.
 *
 * @param callback optional, set as the dismissal callback of this [PLYPresentationBase.Prepared].
 * @throws PLYError if loading or displaying fails; a [PLYPresentationState.Error] is emitted first.
 */
public suspend fun PLYPresentationBase.Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    callback: ((PLYPresentationOutcome) -> Unit)? = null
): PLYPresentationBase.Loaded {
    // A null callback keeps whatever dismissal callback was already set.
    if (callback != null) onDismissed = callback
    // Stays null when fetching fails, so the error is then emitted only on this Prepared.
    var loaded: PLYPresentationBase.Loaded? = null
    try {
        loaded = PLYPresentationPreloader.fetchAndLoad(this)
        loaded.displayInternal(context, transition)
        // Mirroring starts only after display succeeds; a display failure goes to the error path
        // instead.
        mirrorTerminalStateOf(loaded)
        return loaded
    } catch (c: CancellationException) {
        // Rethrown before the Throwable branch so cancellation is not turned into a PLYError and
        // an Error state.
        throw c
    } catch (t: Throwable) {
        val error = t.toPLYError()
        emitState(PLYPresentationState.Error(error))
        loaded?.emitState(PLYPresentationState.Error(error))
        throw error
    }
}

/**
 * Fetches the content of the reference and displays it.
 * Equivalent of [preload] followed by displaying the loaded presentation.
 *
 * @param presentation Optional, called with the loaded presentation before
 *   [PLYPresentationBase.Loaded.displayInternal]
 * @param callback invoked when the presentation is closed (dismissal, error, etc).
 */
public fun PLYPresentationBase.Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    presentation: ((PLYPresentationBase.Loaded) -> Unit)? = null,
    callback: (PLYPresentationOutcome) -> Unit
) {
    onDismissed = callback
    fentenoScope.launch {
        var loaded: PLYPresentationBase.Loaded? = null
        try {
            loaded = PLYPresentationPreloader.fetchAndLoad(this@display)
            // Runs before display; if it throws, the error path gets a non-null loaded.
            presentation?.invoke(loaded)
            loaded.displayInternal(context, transition)
            mirrorTerminalStateOf(loaded)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            val error = t.toPLYError()
            emitState(PLYPresentationState.Error(error))
            loaded?.emitState(PLYPresentationState.Error(error))
            PLYLogger.e("Prepared.display(callback) failed: ${t.message}", t)
            // On failure, onPresented receives a null presentation along with the error.
            onPresented?.invoke(null, error)
            callback(
                PLYPresentationOutcome(
                    loaded,
                    null,
                    null,
                    error = error
                )
            )
        }
    }
}
