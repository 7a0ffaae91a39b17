/*
 * Keeps the user's active subscriptions in memory and mirrors them to a JSON file in a "fenteno"
 * folder. On first use it creates that folder and file in the background, but only once the
 * manager is initialized. set replaces the list, passes it to the session manager, schedules a
 * save and updates the last-call date. load decodes the file back into memory, and save rewrites
 * it on this object's own job. After close cancels that job, later saves no longer run.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

@OptIn(ExperimentalSerializationApi::class)
internal object PLYActiveSubscriptionsStorage: PLYCoroutineScope {
    /**
     * Being a SupervisorJob, one failed save does not cancel the scope; only close() does.
     */
    override val job: CompletableJob = SupervisorJob()

    private const val FILE_NAME = "user_active_subscriptions.json"

    /**
     * Holds the pending write so that a newer save cancels the one before it.
     */
    private var saveJob: Job? = null

    private var subscriptions = mutableListOf<PLYSubscriptionData>()

    private val folder: File by lazy {
        File(PLYManager.safeContext?.filesDir, "fenteno")
    }

    /**
     * Set after any read attempt, even a failed one, but not when the file is missing.
     */
    private var fileRead = false

    init {
        fentenoScope.launch(Dispatchers.IO) {
            if (!PLYManager.isInitialized) {
                return@launch
            }

            try {
                if (!folder.exists()) folder.mkdirs()

                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
            } catch (t: Throwable) {
                PLYLogger.log(t.message ?: "Creating $FILE_NAME in $folder failed", t, LogLevel.INFO)
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    internal fun subscriptions(): List<PLYSubscriptionData> = subscriptions.toList()

    fun set(new: List<PLYSubscriptionData>) {
        subscriptions.clear()
        subscriptions = mutableListOf()
        subscriptions.addAll(new)
        PLYSessionManager.updateActiveSubscriptionsStorage(new)
        // The write runs asynchronously, so it may finish after the last-call date below is set.
        save()

        // Any sandbox subscription clears the last call date
        val hasSandboxSubscriptions = new.any { it.data.environment == PLYEnvironment.SANDBOX }
        // For example, if one of two subscriptions is sandbox, the date becomes null.
        if (hasSandboxSubscriptions) {
            PLYManager.storage.lastCallSubscription = null
        } else {
            PLYManager.storage.lastCallSubscription =
                DateUtils.getCurrentDate()
        }
    }

    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            if (!hasFile()) return@withContext
            try {
                FileInputStream(File(folder, FILE_NAME)).use { input -> readFromFile(input) }
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Read user active subscriptions failed", t, LogLevel.INFO)
            } finally {
                fileRead = true
            }
        }
    }

    private suspend fun readFromFile(it: FileInputStream?) {
        if (it == null) return

        val subs: List<PLYSubscriptionData>? = try {
            val content = String(it.readBytes())
            // A blank file, such as the empty one init creates, leaves the current list unchanged.
            if (content.isBlank()) return

            PLYJsonProvider.json.decodeFromString(ListSerializer(PLYSubscriptionData.serializer()), content)
        } catch (e: Throwable) {
            PLYLogger.e(
                message = "Error retrieving user active subscriptions from cache",
                throwable = e
            )
            null
        }
        // When decoding fails, subs is null and the list already in memory is kept.
        subs?.let {
            subscriptions = mutableListOf()
            subscriptions.addAll(it)
        }
    }

    internal fun save() {
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            // If the job was cancelled before this block started, nothing is written.
            if (!isActive) return@launch

            try {
                // FileOutputStream truncates the file, so each save replaces its whole content.
                FileOutputStream(File(folder, FILE_NAME)).use {
                    saveInFile(it)
                }
            } catch (t: Throwable) {
                PLYLogger.internalLog(t.message ?: "Creating $FILE_NAME in $folder failed", t, LogLevel.ERROR)
            }
        }
    }

    /**
     * Locks on the object, so two concurrent writes cannot interleave their JSON.
     */
    @Synchronized
    private fun saveInFile(it: FileOutputStream) {
        try {
            PLYJsonProvider.json.encodeToStream(subscriptions, it)
        } catch (t: Throwable) {
            PLYLogger.internalLog(t.message ?: "Saving user active subscriptions failed", t, LogLevel.ERROR)
        }
    }

    private fun hasFile(): Boolean {
        // list() returns null when the folder is missing or is not a directory, giving false.
        return (folder.list() ?: return false).filterNotNull().contains(FILE_NAME)
    }

    internal fun close() {
        // Launches on a cancelled job do not run, so save() stops persisting after this call.
        job.cancel()
    }
}
