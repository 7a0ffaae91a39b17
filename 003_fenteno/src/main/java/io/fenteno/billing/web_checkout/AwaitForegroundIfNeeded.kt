package io.fenteno.billing.web_checkout

import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the host process comes to the foreground. The manager is registered as a
 * process lifecycle observer and unregistered again if the wait is cancelled.
 */
internal suspend fun WebCheckoutManager.awaitForegroundIfNeeded() = suspendCancellableCoroutine<Unit> { cont ->
    pollingContinuation.set(cont)
    // The androidx lifecycle accepts observers only on the main thread, so adding and removing are
    // both posted there.
    mainHandler.post {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }
    cont.invokeOnCancellation {
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
    }
}
