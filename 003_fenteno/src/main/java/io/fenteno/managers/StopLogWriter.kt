/*
 * Closes the shared writer under the mutex, ignoring close errors, then clears it so it can be
 * reopened.
 */
package io.fenteno.managers

import kotlinx.coroutines.sync.withLock

internal suspend fun stopLogWriter() {
    PLYDiagnosticManager.mutex.withLock {
        try {
            PLYDiagnosticManager.writer?.close()
        } catch (e: Exception) {}
        PLYDiagnosticManager.writer = null
    }
}
