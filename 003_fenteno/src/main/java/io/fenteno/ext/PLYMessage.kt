/*
 * Immutable record of one log event, passed to each PLYLogging listener.
 */
package io.fenteno.ext

import java.util.Date

data class PLYMessage (
    val message: String,
    val logLevel: LogLevel,
    val date: Date,
    val throwable: Throwable? = null
)
