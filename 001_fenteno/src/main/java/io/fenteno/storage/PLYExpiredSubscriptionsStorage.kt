/*
 * Keeps an in-memory list of expired subscriptions and mirrors it to a JSON file in the app's
 * cache folder. The init block creates the folder and an empty file in the background once the
 * manager is initialized. load reads the file on the IO dispatcher and replaces the list only when
 * the contents decode. set replaces the list, forwards session facts and schedules a save. Saves
 * run in this object's own supervisor scope, each new save cancelling the pending one, and close
 * cancels that scope.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.getCurrentDate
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
import kotlinx.serialization.builtins.ListSerializer
import io.fenteno.storage.internal.StorageComponents
import kotlinx.serialization.json.encodeToStream

internal object PLYExpiredSubscriptionsStorage: PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    private var saveJob: Job? = null
    private var expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf()
    private const val FILENAME = "user_expired_subscriptions.json"
    /**
     * Resolved lazily on first use; if no context is available, File receives a null parent and
     * the path becomes just the child name.
     */
    private val folder by lazy { File(PLYManager.safeContext?.cacheDir, "fenteno") }

    /**
     * Set to true after every load attempt, whether or not reading succeeded.
     */
    private var fileRead = false

    init {
        fentenoScope.launch(Dispatchers.IO) {
            // When the manager is not initialized nothing is created, so a later load finds no
            // file and returns early.
            if (!PLYManager.isInitialized) return@launch

            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                if(!hasFile()) {
                    File(folder, FILENAME).createNewFile()
                }
            } catch (e: Throwable) {
                PLYLogger.log(e.message ?: "Creating $FILENAME in $folder failed", e, logLevel = LogLevel.INFO)
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    internal fun expiredSubscriptions(): List<PLYSubscriptionData> = expiredSubscriptions.toList()

    fun set(new: List<PLYSubscriptionData>) {
        expiredSubscriptions.clear()
        expiredSubscriptions = mutableListOf()

        expiredSubscriptions.addAll(new)

        StorageComponents.sessionStorageProvider?.invoke()?.updateExpiredSubscriptions(new.toExpiredSessionFacts())

        save()
        // Any sandbox entry clears lastCallSubscription. An empty list makes any() false, so the
        // current date is stamped.
        if (new.any { it.data.environment == PLYEnvironment.SANDBOX }) {
            PLYManager.storage.lastCallSubscription = null
        } else {
            PLYManager.storage.lastCallSubscription = getCurrentDate()
        }
    }

    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            if (!hasFile()) return@withContext

            try {
                FileInputStream(File(folder, FILENAME)).use {
                    readFromFile(it)
                }
            } catch (e: Throwable) {
                PLYLogger.internalLog(
                    message = e.message ?: "Read user expired subscriptions failed",
                    throwable = e,
                    level = LogLevel.INFO,
                )
            } finally {
                fileRead = true
            }
        }
    }

    private suspend fun readFromFile(it: FileInputStream?) {
        if (it == null) return
        val data = try {
            // An empty or blank file returns early and leaves the current list untouched.
            val userString = it.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() } ?: return
            PLYJsonProvider.json.decodeFromString(
                ListSerializer(PLYSubscriptionData.serializer()),
                userString
            )
        } catch (e: Throwable) {
            PLYLogger.e("Error retrieving user expired subscriptions from cache", e)
            null
        }

        // The list is replaced only on a successful decode; after a decode error the previous
        // in-memory list stays.
        data?.let {
            expiredSubscriptions = mutableListOf()
            expiredSubscriptions.addAll(
                it.map { it }
            )
        }
    }

    internal fun save() {
        // Only the latest save should write. Cancellation is cooperative, so the isActive check
        // drops a job cancelled before its body starts.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            if (!isActive) return@launch

            try {
                // Opening FileOutputStream truncates the file, and then the whole list is
                // rewritten.
                FileOutputStream(File(folder, FILENAME)).use {
                    saveInFile(it)
                }
            } catch (e: Throwable) {
                PLYLogger.internalLog(
                    message = e.message ?: "Creating ${FILENAME} in $folder failed",
                    throwable = e,
                    level = LogLevel.ERROR,
                )
            }
        }
    }

    /**
     * The lock on the object serializes concurrent writes. The list is encoded as it is at write
     * time, not as it was when save was called.
     */
    @Synchronized
    private fun saveInFile(it: FileOutputStream) {
        try {
            PLYJsonProvider.json.encodeToStream(
                ListSerializer(PLYSubscriptionData.serializer()),
                expiredSubscriptions,
                it
            )
        } catch (e: Throwable) {
            PLYLogger.internalLog(
                message = e.message ?: "Saving user expired subscriptions failed",
                throwable = e,
                level = LogLevel.ERROR,
            )
        }
    }

    private fun hasFile(): Boolean {
        // If the folder does not exist, list() returns null and the result is false.
        return folder.list()?.filterNotNull()?.contains(FILENAME) ?: false
    }

    internal fun close() {
        // After this the scope is cancelled, so saves launched later never run their body.
        this.job.cancel()
    }
}
