/*
 * Loads saved ids into PLYContentIdManager from content_ids.json in its folder, but only when
 * hasFile() reports true.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import java.io.File
import java.io.FileInputStream

internal suspend fun PLYContentIdManager.retrieveContentIds() {
    if (!hasFile()) {
        return
    }

    // use closes the stream once readFromFile returns or throws, and any exception is logged at
    // INFO instead of being rethrown.
    try {
        File(folder, "content_ids.json")
            .inputStream()
            .use { inputStream: FileInputStream ->
                readFromFile(inputStream)
            }
    } catch (e: Exception) {
        PLYLogger.internalLog(e.message ?: "Read content ids failed", e, LogLevel.INFO)
    }
}
