package io.fenteno.storage.internal

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.ext.LogLevel
import io.fenteno.managers.PLYManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One JSON document of type [T] kept in `filesDir/fenteno/[fileName]`.
 *
 * Writes run on [scope] and replace the file atomically (written to a `.tmp` sibling, then renamed);
 * a save cancels a save still waiting, so only the latest content is written.
 */
internal class JsonFileStorage<T>(
    private val fileName: String,
    private val json: Json,
    private val serializer: KSerializer<T>,
    private val scope: CoroutineScope,
) {
    private var saveJob: Job? = null

    private val lock = Any()

    /** `filesDir/fenteno`; null while the SDK has no context. */
    private val folder: File?
        get() = PLYManager.storageDependencies.safeContext?.filesDir?.let { File(it, FOLDER) }

    /** Where SDK versions before the move to `filesDir` kept the same file. */
    private val legacyFolder: File?
        get() = PLYManager.storageDependencies.safeContext?.cacheDir?.let { File(it, FOLDER) }

    /**
     * Creates the folder and an empty file if missing, in the background, once the SDK is
     * initialized.
     */
    fun ensureFileExists() {
        scope.launch(Dispatchers.IO) {
            if (!PLYManager.storageDependencies.isInitialized()) return@launch
            val folder = folder ?: return@launch
            try {
                if (!folder.exists()) folder.mkdirs()
                val file = File(folder, fileName)
                if (!file.exists()) file.createNewFile()
            } catch (t: Throwable) {
                PortHolder.loggerPort.internalLog("Creating $fileName in $folder failed", t, LogLevel.INFO)
            }
        }
    }

    /**
     * Reads the document; null when there is no file, it is empty or it can't be decoded.
     *
     * @param readLegacyLocation also look in `cacheDir/fenteno` when `filesDir` holds no copy yet.
     */
    suspend fun load(readLegacyLocation: Boolean = false): T? = withContext(Dispatchers.IO) {
        val file = folder?.let { File(it, fileName) }?.takeIf { it.isFile && it.length() > 0 }
            ?: if (readLegacyLocation) legacyFolder?.let { File(it, fileName) }?.takeIf { it.isFile && it.length() > 0 } else null
        file ?: return@withContext null
        try {
            val text = synchronized(lock) { file.readText() }
            if (text.isBlank()) null else json.decodeFromString(serializer, text)
        } catch (t: Throwable) {
            PortHolder.loggerPort.internalLog("Reading $fileName failed", t, LogLevel.ERROR)
            null
        }
    }

    /**
     * Reads the document on the calling thread; for the small files that are read once on first
     * use. Null as in [load].
     */
    fun loadNow(): T? {
        val file = folder?.let { File(it, fileName) }?.takeIf { it.isFile && it.length() > 0 } ?: return null
        return try {
            val text = synchronized(lock) { file.readText() }
            if (text.isBlank()) null else json.decodeFromString(serializer, text)
        } catch (t: Throwable) {
            PortHolder.loggerPort.internalLog("Reading $fileName failed", t, LogLevel.ERROR)
            null
        }
    }

    /**
     * Writes what [content] returns. [isFileReadInit] is awaited first (e.g. until the file has been
     * read once, so a save doesn't overwrite data not yet loaded); [content] is taken after it.
     */
    fun save(isFileReadInit: suspend () -> Unit = {}, content: () -> T) {
        synchronized(lock) {
            saveJob?.cancel()
            saveJob = scope.launch(Dispatchers.IO) {
                isFileReadInit()
                if (!isActive) return@launch
                val folder = folder ?: return@launch
                try {
                    val text = json.encodeToString(serializer, content())
                    synchronized(lock) {
                        if (!folder.exists()) folder.mkdirs()
                        val tmp = File(folder, "$fileName.tmp")
                        tmp.writeText(text)
                        val target = File(folder, fileName)
                        if (!tmp.renameTo(target)) {
                            target.writeText(text)
                            tmp.delete()
                        }
                    }
                } catch (t: Throwable) {
                    PortHolder.loggerPort.internalLog("Saving $fileName in $folder failed", t, LogLevel.ERROR)
                }
            }
        }
    }

    private companion object {
        const val FOLDER = "fenteno"
    }
}
