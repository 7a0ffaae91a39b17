package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import java.io.BufferedWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The SDK's diagnostics: every log line goes to `filesDir/fenteno/diagnostics/sdk_logs.txt`
 * ([periodicLogWriter]); the file is rotated past 20 KB and every minute ([logRotationTask]). A
 * rotated file is uploaded to `sdk_logs` while [Fenteno.recordLogs] is on; otherwise it is kept as
 * the one previous file.
 */
internal object PLYDiagnosticManager {

    private const val LOG_FILE_NAME = "sdk_logs.txt"
    private const val PREVIOUS_FILE_NAME = "sdk_logs.previous.txt"

    /** Lines not yet written; the oldest are dropped when the writer falls behind. */
    val logChannel = Channel<String>(capacity = 1000, onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)

    /** Guards [writer] and the files. */
    val mutex = Mutex()

    /** Open on [logFile] while lines are written; reopened after a rotation or an error. */
    var writer: BufferedWriter? = null

    val folder: File
        get() = File(PLYManager.safeContext?.filesDir ?: File(System.getProperty("java.io.tmpdir") ?: "."), "fenteno/diagnostics")

    val logFile: File get() = File(folder, LOG_FILE_NAME)

    private var writerJob: Job? = null
    private var rotationJob: Job? = null

    /**
     * Queues [message] for the diagnostics file. The writing starts with the first line logged once
     * the SDK has a context.
     */
    fun addLog(message: String) {
        if (PLYManager.safeContext == null) return
        startIfNeeded()
        logChannel.trySend("${DateUtils.getCurrentDate()} $message")
    }

    @Synchronized
    private fun startIfNeeded() {
        if (writerJob == null) {
            writerJob = fentenoScope.launch(Dispatchers.IO) { periodicLogWriter() }
        }
        if (rotationJob == null) {
            rotationJob = fentenoScope.launch(Dispatchers.IO) { logRotationTask() }
        }
    }

    /**
     * Closes the current file and moves it aside; uploads it when logs are recorded and the SDK is
     * configured. To be called holding [mutex].
     */
    suspend fun rotateAndUpload() {
        runCatching { writer?.close() }
        writer = null
        val current = logFile
        if (!current.exists()) return
        val rotated = File(folder, PREVIOUS_FILE_NAME)
        rotated.delete()
        if (!current.renameTo(rotated)) {
            current.copyTo(rotated, overwrite = true)
            current.delete()
        }
        if (!Fenteno.recordLogs || !PLYManager.isConfigured) return
        val text = runCatching { rotated.readText() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return
        val sent = runCatching { sendLogsResponse(text).isSuccessful }.getOrDefault(false)
        if (sent) rotated.delete()
    }
}
