package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.network.AnalyticsService
import io.fenteno.network.EventDto
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.PLYAnalyticsRepository
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Receives the SDK's events, hands them to the app's listener and the campaigns, keeps the tracked
 * ones in [eventStorage] and sends them in batches to the tracking host: high-priority events at
 * once, the others from a periodic task whose interval backs off between the configuration's
 * `events_batch_min_interval_in_seconds` and `events_batch_max_interval_in_seconds`.
 */
internal object PLYEventManager : PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    /** The tracked events waiting to be sent, also kept on disk. */
    val eventStorage: PLYEventStorage = PLYEventStorage()

    /** How many times each event name was processed in the current session. */
    val eventsTriggered: MutableMap<String, Int> = mutableMapOf()

    /** Shortest interval between two batches, in seconds. */
    val eventsBatchMinInterval: Long
        get() = PLYManager.configuration.eventsBatchMinInterval

    /** Longest interval between two batches, in seconds. */
    val eventsBatchMaxInterval: Long
        get() = PLYManager.configuration.eventsBatchMaxInterval

    /** Iterations of the periodic task that found the queue empty in a row. */
    @Volatile
    var consecutiveEmptyQueueCount: Int = 0

    /** The running periodic task, or null when it is stopped. */
    @Volatile
    var periodicTaskJob: Job? = null

    val analyticsRepository: PLYAnalyticsRepository by lazy {
        PLYAnalyticsRepository(
            AnalyticsService(
                NetworkInterceptor(PLYManager.context, PLYManager.storage),
                PLYManager.analyticsInterceptor,
            )
        )
    }

    /** Empty iterations after which the periodic task stops. */
    private const val MAX_CONSECUTIVE_EMPTY_ITERATIONS = 2

    /** Events are processed one at a time, in the order they were made. */
    private val incomingEvents = Channel<PLYEvent>(Channel.UNLIMITED)

    /** One batch at a time goes to the tracking host. */
    private val sendMutex = Mutex()

    init {
        launch(Dispatchers.Default) {
            for (event in incomingEvents) {
                try {
                    processNewEvent(event)
                } catch (e: Throwable) {
                    PLYLogger.e("Error processing event ${event.name}", e)
                }
            }
        }
    }

    /** Queues [event] for processing (see `processNewEvent`). */
    fun newEvent(event: PLYEvent) {
        incomingEvents.trySend(event)
    }

    /**
     * Counts [event] for the session and tells whether it is still under its per-session limit.
     */
    fun canTriggerEvent(event: PLYEvent): Boolean = synchronized(eventsTriggered) {
        val count = eventsTriggered[event.name] ?: 0
        val max = event.maxSendCountPerSession
        if (max != null && count >= max) return false
        eventsTriggered[event.name] = count + 1
        true
    }

    /**
     * Loads the events kept on disk into the queue. Returns true when some were found, so they are
     * sent without waiting for the periodic task.
     */
    suspend fun loadEventsInStorage(): Boolean = eventStorage.load(PLYManager.safeContext)

    /** True once the queue was found empty [MAX_CONSECUTIVE_EMPTY_ITERATIONS] times in a row. */
    fun shouldStopTasks(): Boolean = consecutiveEmptyQueueCount >= MAX_CONSECUTIVE_EMPTY_ITERATIONS

    /**
     * The next interval of the periodic task: the minimum after a successful send, else twice the
     * current one, kept between [min] and [max].
     */
    fun nextBackoffInterval(success: Boolean, current: Long, min: Long, max: Long): Long {
        val upper = maxOf(min, max)
        return if (success) min else (current * 2).coerceIn(min, upper)
    }

    /** Starts the periodic task unless it is running. */
    fun startPeriodicTaskIfNeeded() {
        synchronized(this) {
            if (periodicTaskJob?.isActive == true) return
            consecutiveEmptyQueueCount = 0
            periodicTaskJob = launch(Dispatchers.Default) { periodicTasks() }
        }
    }

    /**
     * Sends the oldest queued events, at most `events_batch_max_size` of them. The events the
     * tracking host acknowledges leave the queue; unacknowledged ones stay for a later batch.
     * Returns true when the host answered successfully (or there was nothing to send).
     */
    suspend fun sendEventsBatch(currentInterval: Long = eventsBatchMinInterval, retryCount: Int = 0): Boolean =
        sendMutex.withLock {
            val batchSize = PLYManager.configuration.eventsBatchMaxSize.coerceAtLeast(1)
            val batch: List<EventDto> = eventStorage.eventsQueue.take(batchSize)
            if (batch.isEmpty()) return@withLock true
            val response = try {
                sendEventsBatchResponse(batch, retryCount, eventStorage.eventsQueue, currentInterval)
            } catch (e: Throwable) {
                PLYLogger.internalLog("Events batch could not be sent: ${e.message}", e)
                return@withLock false
            }
            if (!response.isSuccessful) {
                PLYLogger.internalLog("Events batch refused by the tracking host (${response.code()})")
                return@withLock false
            }
            val unacknowledged = response.body()?.unacknowledgedEvents.orEmpty().map { it.eventId }.toSet()
            eventStorage.removeEvents(batch.filterNot { it.id in unacknowledged }.map { it.id })
            PLYLogger.internalLog("Events batch sent: ${batch.size - unacknowledged.size}/${batch.size} acknowledged.")
            true
        }
}

/**
 * Runs on the main thread for every event that passed the session limit: the app's
 * [io.fenteno.ext.EventListener] receives it. Campaigns ([shouldTriggerCampaign]) are processed
 * afterwards, off the main thread, by `processNewEvent`.
 */
@Suppress("UNUSED_PARAMETER")
internal fun newEventOnMain(shouldTriggerCampaign: Boolean, event: PLYEvent) {
    try {
        Fenteno.eventListener?.onEvent(event)
    } catch (e: Throwable) {
        PLYLogger.e("Event listener failed on ${event.name}", e)
    }
}
