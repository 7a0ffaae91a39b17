/*
 * Runs a loop until the coroutine is cancelled. Each pass sleeps for the current interval, checks
 * the queue and sends a batch. A run of empty iterations, counted in
 * PLYEventManager.consecutiveEmptyQueueCount, can stop the task; a non-empty queue resets that
 * count. The retry count and the next interval are updated from each send result through
 * nextBackoffInterval.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.periodicTasks() {
    var currentInterval = PLYEventManager.eventsBatchMinInterval
    var retryCount = 0
    while (isActive) {
        // Wait for the specified interval before executing the task
        delay(currentInterval * 1000)

        if (!isActive) break // Exit if the coroutine is no longer active

        // The lock is the queue object itself, so the emptiness check and counter update are
        // serialized with any other code locking the same queue.
        synchronized(PLYEventManager.eventStorage.eventsQueue) {
            if (PLYEventManager.eventStorage.eventsQueue.isEmpty()) {
                PLYEventManager.consecutiveEmptyQueueCount++
                if (PLYEventManager.shouldStopTasks()) {
                    PLYLogger.internalLog("Queue is empty for 2 consecutive iterations, stopping periodic task.")
                    // The job is cancelled and cleared before returning, which ends this loop
                    // directly instead of waiting for the next isActive check.
                    PLYEventManager.periodicTaskJob?.cancel()
                    PLYEventManager.periodicTaskJob = null
                    return
                }
            } else {
                PLYEventManager.consecutiveEmptyQueueCount = 0
            }
        }

        val shouldLoadFromDisk = PLYEventManager.sendEventsBatch(currentInterval, retryCount)
        // The retry count is reset to 0 when sendEventsBatch returns true and grows otherwise. For
        // example, three false results in a row give 3.
        retryCount = if (shouldLoadFromDisk) 0 else retryCount + 1

        currentInterval = PLYEventManager.nextBackoffInterval(
            shouldLoadFromDisk,
            currentInterval,
            PLYEventManager.eventsBatchMinInterval,
            PLYEventManager.eventsBatchMaxInterval
        )
        PLYLogger.internalLog("Next events periodic iteration in $currentInterval seconds.")
    }
}
