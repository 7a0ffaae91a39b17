/*
 * Sends each message through several outputs in a fixed order: the diagnostic manager, a saved
 * history with remote sending, registered PLYLogging listeners, and finally logcat. Only the
 * logcat step is filtered by Fenteno.logcatEnabled and Fenteno.logLevel, so the other outputs
 * receive messages that logcat drops. Saving and remote sending both depend on Fenteno.recordLogs.
 * internalLog is a separate path that skips saving and listeners. The shared lists are
 * copy-on-write, so callers on any thread can log or add listeners while other messages are being
 * dispatched.
 */
package io.fenteno.ext

import android.util.Log
import androidx.annotation.VisibleForTesting
import io.fenteno.ext.LogLevel.DEBUG
import io.fenteno.ext.LogLevel.ERROR
import io.fenteno.ext.LogLevel.INFO
import io.fenteno.ext.LogLevel.WARN
import io.fenteno.managers.PLYDiagnosticManager
import io.fenteno.network.PLYLoggerManager
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

object PLYLogger {

    const val TAG = "Fenteno"
    const val TAG_INTERNAL = "PLY"

    /**
     * Bounded history: removal happens only when size exceeds 200 before an add, so the list holds
     * at most 201 entries.
     */
    internal val logs = CopyOnWriteArrayList<String>()

    @VisibleForTesting
    internal val loggers = CopyOnWriteArrayList<PLYLogging>()

    private const val MAX_LOG_ENTRIES = 200

    /**
     * Defaults to ERROR and always reports to diagnostics.
     */
    fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = ERROR) {
        doLog(message, throwable, logLevel, sendToDiagnostic = true)
    }

    fun d(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) {
        doLog(message, throwable, DEBUG, sendToDiagnostic)
    }

    fun i(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) {
        doLog(message, throwable, INFO, sendToDiagnostic)
    }

    fun w(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) {
        doLog(message, throwable, WARN, sendToDiagnostic)
    }

    fun e(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) {
        doLog(message, throwable, ERROR, sendToDiagnostic)
    }

    private fun doLog(message: String, throwable: Throwable? = null, logLevel: LogLevel, sendToDiagnostic: Boolean) {
        if (sendToDiagnostic) {
            PLYDiagnosticManager.addLog(message)
        }
        saveLog(message, throwable, logLevel)
        // One PLYMessage is built and shared by all listeners, and only when at least one listener
        // is registered.
        if (loggers.isNotEmpty()) {
            val ov = PLYMessage(message, logLevel, Date(), throwable)
            loggers.forEach {
                it.messageLogged(ov)
            }
        }

        // A message is dropped when the configured level's ordinal is above its own, so a
        // configured level lets through itself and every later level.
        if (!Fenteno.logcatEnabled || Fenteno.logLevel.ordinal > logLevel.ordinal) return

        when (logLevel) {
            DEBUG -> Log.d(TAG, message, throwable)
            INFO -> Log.i(TAG, message, throwable)
            WARN -> Log.w(TAG, message, throwable)
            ERROR -> Log.e(TAG, message, throwable)
        }
    }

    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = DEBUG, sendToDiagnostic: Boolean = true) {
        if (sendToDiagnostic) {
            PLYDiagnosticManager.addLog(message)
        }
        // The getter always returns false, so internal messages reach only the diagnostic manager.
        if (!isDebug) return
        when (level) {
            DEBUG -> Log.d(TAG_INTERNAL, message, throwable)
            INFO -> Log.i(TAG_INTERNAL, message, throwable)
            WARN -> Log.w(TAG_INTERNAL, message, throwable)
            ERROR -> Log.e(TAG_INTERNAL, message, throwable)
        }
    }

    private fun saveLog(message: String, throwable: Throwable? = null, logLevel: LogLevel) {
        // One flag controls both remote sending and the local history.
        if (!recordLogs()) return
        PLYLoggerManager.sendLogs(logLevel, message, throwable)

        // A null throwable or a null message adds nothing, so the entry is just "LEVEL: message".
        val throwableInfo = throwable?.message?.let { "\n$it" } ?: ""
        val logEntry = "${logLevel.name}: $message$throwableInfo"
        // Each list call is atomic on its own, but the lock makes check, remove and add one step
        // so concurrent callers cannot overshoot the cap.
        synchronized(logs) {
            if (logs.size > MAX_LOG_ENTRIES) {
                logs.removeAt(0)
            }
            logs.add(logEntry)
        }
    }

    private val isDebug: Boolean
        get() = false

    private fun recordLogs(): Boolean = Fenteno.recordLogs
}
