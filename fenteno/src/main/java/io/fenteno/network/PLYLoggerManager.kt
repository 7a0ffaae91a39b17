package io.fenteno.network

import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.managers.PLYDiagnosticManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Sends the recorded logs (`Fenteno.recordLogs`) to the backend: the diagnostics file holds every
 * line; an error sends it at once instead of at the next rotation.
 */
internal object PLYLoggerManager {

    /**
     * Called by `PLYLogger` for each log recorded. An [LogLevel.ERROR] line, with its cause, goes to
     * the diagnostics and triggers their upload.
     */
    fun sendLogs(logLevel: LogLevel, message: String, throwable: Throwable?) {
        if (logLevel != LogLevel.ERROR) return
        throwable?.let { cause ->
            PLYDiagnosticManager.addLog("ERROR cause: ${cause::class.java.name}: ${cause.message}")
        }
        fentenoScope.launch(Dispatchers.IO) {
            PLYDiagnosticManager.mutex.withLock {
                if (PLYDiagnosticManager.logFile.exists() && PLYDiagnosticManager.logFile.length() > 0) {
                    PLYDiagnosticManager.rotateAndUpload()
                }
            }
        }
    }
}
