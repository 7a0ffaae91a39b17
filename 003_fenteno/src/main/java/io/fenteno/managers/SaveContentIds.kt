/*
 * Writes PLYContentIdManager's state to the same content_ids.json that retrieveContentIds reads,
 * passing the open stream to saveInFile.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.saveContentIds() {
    // Skips the write once the calling coroutine scope is no longer active.
    if (!isActive) {
        return
    }

    try {
        // use closes the stream even if saveInFile throws.
        File(PLYContentIdManager.folder, "content_ids.json").outputStream()
            .use { fileOutputStream: FileOutputStream ->
                PLYContentIdManager.saveInFile(fileOutputStream)
            }

    } catch (e: Exception) {
        // Errors are logged at INFO and not rethrown, so the caller carries on.
        PLYLogger.log(
            e.message ?: "Creating content_ids.json in ${PLYContentIdManager.folder} failed",
            e,
            LogLevel.INFO
        )
    }
}
