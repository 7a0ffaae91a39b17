/*
 * Implements LoggerPort by passing each call, with arguments unchanged, to the shared PLYLogger,
 * so port-based code logs to the same place.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.LoggerPort

internal object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun internalLog(
        message: String,
        throwable: Throwable?,
        level: LogLevel,
        sendToDiagnostic: Boolean,
    ) = PLYLogger.internalLog(message, throwable, level, sendToDiagnostic)

    override fun e(
        message: String,
        throwable: Throwable?,
        sendToDiagnostic: Boolean,
    ) = PLYLogger.e(message, throwable, sendToDiagnostic)
}
