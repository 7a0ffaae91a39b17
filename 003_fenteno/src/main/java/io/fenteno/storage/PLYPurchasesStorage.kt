/*
 * Keeps an in-memory list of purchased plans and stores it as a JSON array of vendor id strings in
 * a file under the app's files directory. At startup a coroutine creates the folder and the file.
 * load() reads the ids, turns them back into plans through Fenteno.plan and adds them, then sets
 * fileRead. set() replaces the list and calls save(), which cancels any pending write and starts a
 * new one that waits for fileRead, or about fifteen seconds, before writing. set and saveInFile
 * synchronize on this object.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.encodeToStream

object PLYPurchasesStorage : PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    private var saveJob: Job? = null

    private const val FILE_NAME = "user_purchases.json"

    internal val purchases: MutableList<PLYPlan> = mutableListOf()
    /**
     * toList returns a copy, so callers get a snapshot that later changes to purchases do not
     * affect.
     */
    internal fun purchases(): List<PLYPlan> = purchases.toList()

    internal val folder: File by lazy {
        // With no context the parent is null, giving a relative "fenteno" path.
        File(PLYManager.safeContext?.filesDir, "fenteno")
    }

    /**
     * Set once load has finished, whether it worked or not; save() waits for it so a write does
     * not replace the file before its contents have been read.
     */
    internal var fileRead = false


    init {
        fentenoScope.launch(Dispatchers.IO) {
            if(!PLYManager.isInitialized()) return@launch

            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
            } catch (t: Throwable) {
                PLYLogger.log(t.message ?: "Creating $FILE_NAME in $folder failed", t, LogLevel.INFO)
            }
        }

    }

    /**
     * Replaces the stored purchases and saves them
     *
     * @param new new user purchases
     */
    @Synchronized
    fun set(new: List<PLYPlan>) {
        purchases.clear()
        purchases.addAll(new)

        save()
    }

    /**
     * Load user cache
     */
    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            if (!hasFile()) return@withContext

            try {
                FileInputStream(File(folder, FILE_NAME)).use { fileInputStream ->
                    readFromFile(fileInputStream)
                }
            } catch (t: Throwable) {
                PLYLogger.internalLog(
                    t.message ?: "Read user purchases failed",
                    t,
                    LogLevel.INFO
                )
            } finally {
                // Set in finally so that a failed read still releases any save() that is waiting.
                fileRead = true
            }
        }
    }

    /**
     * Load user cache from the given [fileInputStream]
     */
    internal suspend fun readFromFile(fileInputStream: FileInputStream?) {
        fileInputStream ?: return

        val vendorIds = try {
            fileInputStream.readBytes().decodeToString().let {
                PLYJsonProvider.json.decodeFromString(ListSerializer(String.serializer()), it)
            }
        } catch (t: Throwable) {
            PLYLogger.internalLog(
                t.message ?: "Read purchases from storage failed",
                throwable = t,
                level = LogLevel.ERROR
            )
            // A malformed or empty file gives no ids, and the load goes on with nothing added.
            emptyList<String>()
        }

        // Ids that Fenteno.plan() does not resolve are dropped.
        val plans = vendorIds.mapNotNull { vendorId ->
            Fenteno.plan(vendorId)
        }
        // Adds to the list instead of replacing it, so plans set in memory before the load
        // finishes are kept next to the loaded ones.
        purchases.addAll(plans)
    }

    /**
     * Save user data in a "user_purchases.json" file
     */
    internal fun save() {
        // Cancelling the earlier job means that after several quick set() calls, only the latest
        // pending save is still waiting to write.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            var lap = 0
            // Checks every 5 seconds and gives up after the third check, so if load never finishes
            // the write happens about 15 seconds after save().
            while (!fileRead) {
                delay(5 * 1000L)
                lap += 1

                // Time out waiting for cache load, just write what we have in memory
                if (lap >= 3) {
                    fileRead = true
                }
            }

            // If fileRead was already true there was no delay to throw on cancellation, so this
            // check stops a cancelled job from writing.
            if (!isActive) {
                return@launch
            }

            try {
                // FileOutputStream truncates the file, so it holds only the current list.
                FileOutputStream(File(folder, FILE_NAME)).use { fileOutputstream ->
                    saveInFile(fileOutputstream)
                }
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Creating $FILE_NAME in $folder failed", t, LogLevel.ERROR)
            }
        }
    }

    /**
     * Save user data in the given [fileOutputStream]
     */
    @Synchronized
    internal fun saveInFile(fileOutputStream: FileOutputStream) {
        try {
            // Plans without a vendorId are not written, so they will not be there after the next
            // load.
            val vendorIds = purchases.mapNotNull { it.vendorId }
            PLYJsonProvider.json.encodeToStream(
                vendorIds,
                fileOutputStream
            )
        } catch (t: Throwable) {
            PLYLogger.internalLog(
                t.message ?: "Saving user purchases failed",
                throwable = t,
                level = LogLevel.ERROR
            )
        }
    }

    /**
     * Check if user_purchases.json file already exists
     */
    internal fun hasFile(): Boolean = folder.list()?.contains(FILE_NAME) ?: false

    /**
     * Cancels child jobs.
     */
    internal fun close() {
        // This cancels this object's job; the init coroutine runs in fentenoScope instead.
        job.cancel()
    }
}
