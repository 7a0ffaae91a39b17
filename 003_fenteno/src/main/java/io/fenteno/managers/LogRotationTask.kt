/*
 * Once a minute, while the scope stays active, takes the shared mutex and calls rotateAndUpload if
 * the log file exists and is non-empty.
 */
package io.fenteno.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.minutes

internal suspend fun CoroutineScope.logRotationTask() {
    while (isActive) {
        delay(1.minutes)
        PLYDiagnosticManager.mutex.withLock {
            // An absent or zero-length file is left untouched.
            if (PLYDiagnosticManager.logFile.exists() && PLYDiagnosticManager.logFile.length() > 0) {
                PLYDiagnosticManager.rotateAndUpload()
            }
        }
    }
}
