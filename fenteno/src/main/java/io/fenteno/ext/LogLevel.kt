package io.fenteno.ext

/**
 * Levels of the SDK's logs, from the most verbose to the least: a message is written when its level is
 * at least [Fenteno.logLevel] (see PLYLogger).
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
