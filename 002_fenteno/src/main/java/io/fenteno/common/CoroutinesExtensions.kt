package io.fenteno.common

import io.fenteno.managers.PLYManager
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Everything launched here runs on Main and is cancelled when PLYManager.job is cancelled.
 */
internal val fentenoScope = CoroutineScope(Dispatchers.Main + PLYManager.job + coroutinesExceptionHandler)

/**
 * Suspends until [block] resumes the continuation, failing once [timeout] milliseconds have elapsed.
 */
suspend inline fun <T> suspendCoroutineWithTimeout(timeout: Long, crossinline block: (CancellableContinuation<T>) -> Unit): T =
    withTimeout(timeout) {
        suspendCancellableCoroutine(block)
    }

/**
 * Suspends until [block] resumes the continuation, failing once [timeout] has elapsed.
 */
suspend inline fun <T> suspendCoroutineWithTimeout(timeout: Duration, crossinline block: (CancellableContinuation<T>) -> Unit): T =
    withTimeout(timeout) {
        suspendCancellableCoroutine(block)
    }

internal fun CancellableContinuation<Unit>.resumeContinuation() {
    // Skipping completed continuations avoids the exception from resuming one already resumed or
    // cancelled.
    if (!isCompleted) resume(Unit)
}
