/*
 * Sends each SDK log message to four destinations: the diagnostic manager, the recorded history
 * plus PLYLoggerManager, registered PLYLogging listeners, and logcat. Every level helper goes
 * through doLog, which checks a separate condition for each destination: the sendToDiagnostic
 * flag, Fenteno's record-logs flag, whether any listeners exist, and Fenteno's logcat flag and
 * minimum level. The two copy-on-write lists are shared state.
 */
package io.fenteno.ext

import android.util.Log
import io.fenteno.managers.PLYDiagnosticManager
import io.fenteno.network.PLYLoggerManager
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Entries are kept only while Fenteno.getRecordLogs() is true. Logcat output and PLYLogging
 * listeners are independent of that flag.
 */
object PLYLogger {
    const val TAG = "Fenteno"
    const val TAG_INTERNAL = "PLY"
    private const val MAX_LOG_ENTRIES = 200

    /**
     * Holds formatted strings such as "ERROR: failed\ntimeout", with the oldest entries removed
     * from the front.
     */
    internal val logs = CopyOnWriteArrayList<String>()
    internal val loggers = CopyOnWriteArrayList<PLYLogging>()

    fun log(message: String, throwable: Throwable? = null, logLevel:LogLevel = LogLevel.ERROR) = doLog(message = message, throwable = throwable, level = logLevel, sendToDiagnostic = true)

    fun d(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) = doLog(message = message, throwable = throwable, level = LogLevel.DEBUG, sendToDiagnostic = sendToDiagnostic)

    fun i(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) = doLog(message = message, throwable = throwable, level = LogLevel.INFO, sendToDiagnostic = sendToDiagnostic)

    fun w(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) = doLog(message = message, throwable = throwable, level = LogLevel.WARN, sendToDiagnostic = sendToDiagnostic)

    fun e(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true) = doLog(message = message, throwable = throwable, level = LogLevel.ERROR, sendToDiagnostic = sendToDiagnostic)

    private fun doLog(message: String, throwable: Throwable?, level: LogLevel, sendToDiagnostic: Boolean) {
        if (sendToDiagnostic) {
            PLYDiagnosticManager.addLog(message)
        }
        saveLog(message, throwable = throwable, logLevel = level)
        // This check skips building a PLYMessage and its Date when there are no listeners, and
        // every listener receives the same instance.
        if (loggers.isNotEmpty()) {
            val msg = PLYMessage(
                    message = message,
                    logLevel = level,
                    date = Date(),
                    throwable = throwable
            )
            // The loop iterates a snapshot of the copy-on-write list, so a listener that adds or
            // removes listeners inside messageLogged does not disturb it.
            loggers.forEach { logger ->
                logger.messageLogged(msg)
            }
        }
        if (Fenteno.getLogcatEnabled()) {
            // A message is printed only when its level's enum ordinal is not below the ordinal of
            // the configured level.
            if (Fenteno.getLogLevel().ordinal <= level.ordinal) {
                when (level) {
                    LogLevel.DEBUG -> Log.d(TAG, message, throwable)
                    LogLevel.INFO -> Log.i(TAG, message, throwable)
                    LogLevel.WARN -> Log.w(TAG, message, throwable)
                    LogLevel.ERROR -> Log.e(TAG, message, throwable)
                }
            }
        }
    }

    /**
     * Skips the history, the listeners and Fenteno's logcat settings; output under TAG_INTERNAL
     * depends on isDebug instead.
     */
    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG, sendToDiagnostic: Boolean = true) {
        if (sendToDiagnostic) {
            PLYDiagnosticManager.addLog(message)
        }
        if (!isDebug)
            return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG_INTERNAL, message, throwable)
            LogLevel.INFO -> Log.i(TAG_INTERNAL, message, throwable)
            LogLevel.WARN -> Log.w(TAG_INTERNAL, message, throwable)
            LogLevel.ERROR -> Log.e(TAG_INTERNAL, message, throwable)
        }
    }

    private val isDebug: Boolean
        get() {
            return false
        }

    private val recordLogs: Boolean
        get() {
            return Fenteno.getRecordLogs()
        }

    private fun saveLog(message: String, throwable: Throwable?, logLevel: LogLevel) {
        if (!recordLogs) return
        PLYLoggerManager.sendLogs(logLevel, message, throwable)
        // When the throwable is null or has no message, the suffix is empty and only the level and
        // message remain.
        val suffixError = throwable?.message?.let {
             "\n$it"
        } ?: ""
        val formatted = "${logLevel.name}: ${message}${suffixError}"
        // Each list call is atomic on its own, but the size check, removal and append must run
        // together, or two threads could each drop an entry.
        synchronized(logs) {
            if (this.logs.size > MAX_LOG_ENTRIES)
                this.logs.removeAt(0)
            this.logs.add(formatted)
        }
    }
}
