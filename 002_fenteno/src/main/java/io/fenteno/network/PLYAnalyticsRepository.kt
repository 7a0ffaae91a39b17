/*
 * Sends batches of analytics events to the server over Retrofit. sendEvents builds the API
 * interface from the injected service's Retrofit instance and puts the SHA-1 of Fenteno.apiKey in
 * the path. It attaches batch metrics as headers: size from the event list, retry, backlog and
 * interval values from the caller, and limits from PLYManager.configuration.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal class PLYAnalyticsRepository constructor(private val service: AnalyticsService) {
    /**
     * Retrofit interface for the events endpoint; headers whose argument is null are left out of
     * the request, while retryCount is always sent because it is non-null.
     */
    interface AnalyticsApiService {
        @POST("app/{sha1}/events")
        suspend fun sendEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS") currentBatchInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minBatchInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxBatchInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT") oldestEventGeneratedAt: String? = null,
            @Body body: EventBody
        ): Response<EventResponse>
    }

    suspend fun sendEvents(
        events: List<EventDto> = emptyList(),
        retryCount: Int = 0,
        backlogSize: Int? = null,
        currentBatchInterval: Long? = null,
        oldestEventGeneratedAt: String? = null
    ): Response<EventResponse> {
        // This shadows the constructor property, so from here on service is the generated proxy,
        // which is created anew on each call.
        val service = service.retrofit.create(AnalyticsApiService::class.java)
        // Configuration values are read on every call, so a changed configuration shows in the
        // next batch; for a list of three events, batchSize is 3.
        return service.sendEvents(
            sha1 = Fenteno.apiKey?.sha1() ?: "",
            batchSize = events.size,
            batchMaxSize = PLYManager.configuration.eventsBatchMaxSize,
            retryCount = retryCount,
            backlogSize = backlogSize,
            currentBatchInterval = currentBatchInterval,
            minBatchInterval = PLYManager.configuration.eventsBatchMinInterval,
            maxBatchInterval = PLYManager.configuration.eventsBatchMaxInterval,
            oldestEventGeneratedAt = oldestEventGeneratedAt,
            body = EventBody(
                events = events
            )
        )
    }
}
