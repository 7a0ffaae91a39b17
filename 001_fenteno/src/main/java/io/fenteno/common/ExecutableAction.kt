/*
 * Pairs a presentation action with a deferred that callers can await. complete and fail each log
 * and settle it, and only the first of them takes effect; later calls are ignored.
 */
package io.fenteno.common

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction

import kotlinx.coroutines.CompletableDeferred

internal data class ExecutableAction(
    val action: PLYPresentationAction,
    val completion: CompletableDeferred<Unit> = CompletableDeferred()
) {
    fun complete() {
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} successfully", null, LogLevel.INFO)
            completion.complete(Unit)
        }
    }

    fun fail(reason: String) {
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} with failure: $reason", null, LogLevel.ERROR)
            // Code awaiting completion receives ActionFailedException carrying reason.
            completion.completeExceptionally(ActionFailedException(reason))
        }
    }
}
