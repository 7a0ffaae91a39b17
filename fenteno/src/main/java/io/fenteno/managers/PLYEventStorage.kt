package io.fenteno.managers

import android.content.Context
import io.fenteno.ext.PLYLogger
import io.fenteno.network.EventDto
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * The tracked events not yet acknowledged by the tracking host: a queue in memory, oldest first,
 * mirrored in a JSON file (`fenteno_events.json` in the app's files) so they survive a restart.
 * High-priority events go to the head of the queue so the next batch carries them.
 */
internal class PLYEventStorage {

    val eventsQueue: ConcurrentLinkedQueue<EventDto> = ConcurrentLinkedQueue()

    /** True once the events kept on disk were read back into the queue. */
    @Volatile
    var eventsLoaded: Boolean = false
        private set

    private var file: File? = null

    private val serializer = ListSerializer(EventDto.serializer())

    private val saveMutex = Mutex()

    /** Adds [event] to the queue, ahead of the others when [isHighPriority], and saves the queue. */
    suspend fun addEvent(event: EventDto, isHighPriority: Boolean) {
        synchronized(eventsQueue) {
            if (isHighPriority) {
                val rest = eventsQueue.toList()
                eventsQueue.clear()
                eventsQueue.add(event)
                eventsQueue.addAll(rest)
            } else {
                eventsQueue.add(event)
            }
        }
        save()
    }

    /** Removes the events of [ids] and saves the queue. */
    suspend fun removeEvents(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val set = ids.toSet()
        synchronized(eventsQueue) { eventsQueue.removeAll { it.id in set } }
        save()
    }

    /**
     * Reads the saved events into the queue (after those queued meanwhile, without doubles).
     * Returns true when some were read.
     */
    suspend fun load(context: Context?): Boolean = withContext(Dispatchers.IO) {
        if (eventsLoaded) return@withContext false
        val target = context?.let { File(it.filesDir, FILE_NAME) }
        file = target
        val saved = try {
            target?.takeIf { it.exists() }?.readText()?.let { PLYJsonProvider.json.decodeFromString(serializer, it) }
        } catch (e: Throwable) {
            PLYLogger.internalLog("Saved events could not be read", e)
            null
        }.orEmpty()
        synchronized(eventsQueue) {
            val queued = eventsQueue.map { it.id }.toSet()
            val current = eventsQueue.toList()
            eventsQueue.clear()
            eventsQueue.addAll(saved.filterNot { it.id in queued })
            eventsQueue.addAll(current)
        }
        eventsLoaded = true
        save()
        saved.isNotEmpty()
    }

    private suspend fun save() {
        val target = file ?: return
        saveMutex.withLock {
            val snapshot = synchronized(eventsQueue) { eventsQueue.toList() }
            withContext(Dispatchers.IO) {
                try {
                    target.writeText(PLYJsonProvider.json.encodeToString(serializer, snapshot))
                } catch (e: Throwable) {
                    PLYLogger.internalLog("Events could not be saved", e)
                }
            }
        }
    }

    private companion object {
        const val FILE_NAME = "fenteno_events.json"
    }
}
