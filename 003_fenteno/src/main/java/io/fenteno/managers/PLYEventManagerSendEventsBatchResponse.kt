/*
 * Sends one batch through the analytics repository, along with how many queued events remain after
 * it and the creation time of the oldest queued one.
 */
package io.fenteno.managers

import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import java.util.concurrent.ConcurrentLinkedQueue
import retrofit2.Response

internal suspend fun sendEventsBatchResponse(
    batch: List<EventDto>,
    retryCount: Int,
    backlog: ConcurrentLinkedQueue<EventDto>,
    currentInterval: Long
): Response<EventResponse> {
    // Backlog size minus batch size, floored at 0: a backlog of 30 with a batch of 10 gives 20,
    // and a backlog of 5 with a batch of 10 gives 0.
    val nextBatchSize = (backlog.size - batch.size).let {
        if (it > 0) {
            it
        } else {
            null
        }
    } ?: 0
    // peek reads the queue head without removing it and gives null when the backlog is empty.
    val nextBatchOldestTimestamp = backlog.peek()?.properties?.eventCreatedAt

    return PLYEventManager.analyticsRepository.sendEvents(
        batch,
        retryCount,
        nextBatchSize,
        currentInterval,
        nextBatchOldestTimestamp
    )
}
