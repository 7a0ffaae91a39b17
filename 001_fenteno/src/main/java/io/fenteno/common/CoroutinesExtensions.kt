/*
 * Supplies shared coroutine plumbing: a handler that logs uncaught exceptions, a main-thread scope
 * tied to PLYManager.job so cancelling that job cancels its coroutines, timeout-bounded versions
 * of suspendCancellableCoroutine, and a resume that runs at most once.
 */
package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

import kotlin.Unit
import kotlin.coroutines.resume
import kotlin.time.Duration

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

val coroutinesExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    PLYLogger.e("Coroutine exception handled: ${throwable.message}")
}

val fentenoScope = CoroutineScope(Dispatchers.Main + PLYManager.job + coroutinesExceptionHandler)

/**
 * Looks similar to [suspendCancellableCoroutine], but on timeout will cancel the running
 * coroutine and throw [TimeoutCancellationException].
 */
internal suspend inline fun <T> suspendCoroutineWithTimeout(
    timeout: Long,
    crossinline block: (CancellableContinuation<T>) -> Unit
) = withTimeout(timeout) {
    // withTimeout reads the Long as milliseconds; when it expires it cancels this suspension and
    // throws TimeoutCancellationException.
    suspendCancellableCoroutine(block)
}

internal suspend inline fun <T> suspendCoroutineWithTimeout(
    duration: Duration,
    crossinline block: (CancellableContinuation<T>) -> Unit
) = withTimeout(duration) {
    suspendCancellableCoroutine(block)
}

fun CancellableContinuation<Unit>.resumeContinuation() {
    // Resuming twice throws IllegalStateException, and a cancelled continuation also reports
    // isCompleted, so callbacks that arrive after a timeout are dropped.
    if (!this.isCompleted) {
        this.resume(Unit)
    }
}
