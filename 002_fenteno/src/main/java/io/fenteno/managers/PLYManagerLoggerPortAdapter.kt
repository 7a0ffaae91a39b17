/*
 * Forwards every LoggerPort call unchanged to the PLYLogger function of the same name, so code
 * written against the LoggerPort contract logs through PLYLogger.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.LoggerPort

object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun internalLog(
        message: String,
        throwable: Throwable?,
        level: LogLevel,
        sendToDiagnostic: Boolean
    ) = PLYLogger.internalLog(message, throwable, level, sendToDiagnostic)

    override fun e(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.e(message, throwable, sendToDiagnostic)

    /**
     * Unlike the other methods here, this one takes an explicit level and has no sendToDiagnostic
     * flag, and it passes the level through as given.
     */
    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) =
        PLYLogger.log(message, throwable, logLevel)

    override fun i(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.i(message, throwable, sendToDiagnostic)

    override fun w(message: String, throwable: Throwable?, sendToDiagnostic: Boolean) =
        PLYLogger.w(message, throwable, sendToDiagnostic)
}
