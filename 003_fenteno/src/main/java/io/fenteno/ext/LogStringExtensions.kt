/*
 * Logs a string at a chosen level, followed by a learn-more link.
 */
package io.fenteno.ext

import io.fenteno.common.StringExtensionsCommon
import io.fenteno.managers.PLYManager

fun String.toLog(url: String, logLevel: LogLevel) {
    // The link adds the package name and platform to url; if toUri yields null, the unchanged url
    // is appended instead.
    val uri = StringExtensionsCommon.toUri(url, arrayOf("apid" to PLYManager.safeContext?.packageName, "pn" to "ANDROID"))
    PLYLogger.log(
        "$this\nLearn more at: ${uri ?: url}",
        logLevel = logLevel
    )
}
