/*
 * Pairs a presentation action with a deferred that callers can await, and settles it once, either
 * with Unit or with an ActionFailedException carrying the reason.
 */
package io.fenteno.common

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationAction
import kotlinx.coroutines.CompletableDeferred

internal data class ExecutableAction(val action: PLYPresentationAction, val completion: CompletableDeferred<Unit> = CompletableDeferred()) {
    /**
     * Only the first complete or fail call settles the deferred and logs; later calls do nothing.
     */
    fun complete() {
        if(completion.isCompleted.not()) {
            PLYLogger.internalLog("Completing ${action.name} successfully", level = LogLevel.INFO)
            completion.complete(Unit)
        }
    }

    fun fail(reason: String) {
        if(completion.isCompleted.not()) {
            PLYLogger.internalLog("Completing ${action.name} with failure: $reason", level = LogLevel.ERROR)
            completion.completeExceptionally(ActionFailedException(reason))
        }
    }
}
