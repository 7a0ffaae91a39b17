package io.fenteno.ext

import kotlinx.coroutines.sync.withLock

/**
 * Dispatches all eligible pending deep links.
 * Serialized by [dispatchMutex]; the eligible links are snapshotted under the waiting list lock,
 * then dispatched outside it.
 */
internal suspend fun PLYDeeplinkManager.openDeepLinks() {
    dispatchMutex.withLock {
        // The waitingList lock is held only while taking the snapshot, so dispatch runs without
        // it.
        val toProcess = synchronized(waitingList) {
            eligibleDeeplinks(waitingList)
        }
        toProcess.forEach {
            PLYLogger.i("Executing action $it")
            val uiHandler = Fenteno.uiHandler
            // Links go to openDeeplinkActivity without a loaded presentation when there is no UI
            // handler, and always for UpdateBilling.
            if (uiHandler != null && (it is PLYDeepLink.Presentation || it is PLYDeepLink.Event || it is PLYDeepLink.Flow)) {
                sendDeeplinkView(it)
            } else {
                openDeeplinkActivity(it)
            }
        }
    }
}
