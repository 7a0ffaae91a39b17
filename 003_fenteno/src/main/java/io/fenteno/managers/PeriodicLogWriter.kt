/*
 * Drains logChannel and appends each entry as one line to the log file, holding the shared mutex.
 * The buffered append writer is opened on first use, and rotateAndUpload is called once the file
 * passes 20 KiB.
 */
package io.fenteno.managers

import java.io.BufferedWriter
import java.io.FileWriter
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.sync.withLock

internal suspend fun periodicLogWriter() {
    if (!PLYDiagnosticManager.folder.exists()) PLYDiagnosticManager.folder.mkdirs()
    PLYDiagnosticManager.logChannel.consumeEach { log ->
        PLYDiagnosticManager.mutex.withLock {
            try {
                if (PLYDiagnosticManager.writer == null) {
                    PLYDiagnosticManager.writer = BufferedWriter(FileWriter(PLYDiagnosticManager.logFile, true))
                }
                PLYDiagnosticManager.writer?.write(log)
                PLYDiagnosticManager.writer?.newLine()
                // Flushing before the size check makes logFile.length() include this entry.
                PLYDiagnosticManager.writer?.flush()

                // Si le fichier dépasse 20 Ko, rotation
                if (PLYDiagnosticManager.logFile.length() > 20 * 1024) {
                    // The limit is 20 * 1024 = 20480 bytes, so a file of 20481 bytes triggers this
                    // call.
                    PLYDiagnosticManager.rotateAndUpload()
                }
            } catch (e: Exception) {
                runCatching { PLYDiagnosticManager.writer?.close() }
                PLYDiagnosticManager.writer = null // Regénère le writer au prochain tour
            }
        }
    }
}
