/*
 * Sends a batch of analytics events as one POST to an app-specific path built from a SHA-1 hash of
 * the API key, with batching metadata carried in request headers. sendEvents creates the call
 * through a Retrofit-built AnalyticsApiService. It combines the caller's retry, backlog and
 * interval figures with limits read from the stored configuration at call time, and returns the
 * raw Response without checking its status.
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

internal class PLYAnalyticsRepository(
    private val service: AnalyticsService,
) {

    /**
     * The batch size is taken from the list, so passing three events sends X-EVENTS-BATCH-SIZE 3;
     * an empty list still posts, with size 0.
     */
    suspend fun sendEvents(
        events: List<EventDto> = emptyList(),
        retryCount: Int = 0,
        backlogSize: Int? = null,
        currentInterval: Long? = null,
        oldestEventGeneratedAt: String? = null,
    ): Response<EventResponse> {
        return service.retrofit
            .create(AnalyticsApiService::class.java)
            .sendEvents(
                sha1 = Fenteno.apiKey?.sha1() ?: "",
                batchSize = events.count(),
                batchMaxSize = PLYManager.storage.configuration.eventsBatchMaxSize,
                retryCount = retryCount,
                backlogSize = backlogSize,
                currentInterval = currentInterval,
                minInterval = PLYManager.storage.configuration.eventsBatchMinInterval,
                maxInterval = PLYManager.storage.configuration.eventsBatchMaxInterval,
                oldestEventGeneratedAt = oldestEventGeneratedAt,
                body = EventBody(events = events),
            )
    }

    /// API Service definition
    interface AnalyticsApiService {

        /**
         * Retrofit leaves out headers whose argument is null, so backlog and interval values are
         * only sent when known, while retryCount is always sent.
         */
        @POST("app/{sha1}/events")
        suspend fun sendEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS") currentInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT") oldestEventGeneratedAt: String? = null,
            @Body body: EventBody,
        ): Response<EventResponse>

    }

}
