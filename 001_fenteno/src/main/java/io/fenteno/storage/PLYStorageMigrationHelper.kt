package io.fenteno.storage

import android.content.Context
import io.fenteno.ext.PLYLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Handles the migration of Fenteno storage files from `cacheDir/fenteno/`
 * to `filesDir/fenteno/`.
 *
 * Uses [File.renameTo] as the fast path, and falls back to copy-then-delete
 * when rename fails.
 */
internal object PLYStorageMigrationHelper {

    @VisibleForTesting
    internal val FILES_TO_MIGRATE = listOf(
        "user_data.json",
        "user_purchases.json",
        "user_subscriptions_storage.json",
        "user_active_subscriptions.json",
        "content_ids.json",
    )

    /**
     * Migrate Fenteno storage files from `cacheDir/fenteno/` to `filesDir/fenteno/`.
     *
     * Re-running after a successful migration is a no-op for the already-migrated files.
     */
    suspend fun migrateFromCacheDirIfNeeded(context: Context): Unit = withContext(Dispatchers.IO) {

        val oldFolder = File(context.cacheDir, "fenteno")
        val newFolder = File(context.filesDir, "fenteno")

        if (!oldFolder.exists()) return@withContext

        if (!newFolder.exists()) {
            newFolder.mkdirs()
        }

        // Remove leftover .tmp files in the destination folder.
        cleanUpStaleTempFiles(newFolder)

        for (fileName in FILES_TO_MIGRATE) {
            // Caught per file so one failure does not stop the remaining files from migrating.
            try {
                migrateFile(oldFile = File(oldFolder, fileName), newFile = File(newFolder, fileName))
            } catch (e: Throwable) {
                PLYLogger.w("Migration failed for $fileName, will retry on next launch.", e)
            }
        }

        // The old folder is removed only when empty, so files that failed keep it for a retry. A
        // null listing also leaves it in place.
        if (oldFolder.exists()) {
            oldFolder.list()?.let {
                if (it.isEmpty()) {
                    oldFolder.delete()
                }
            }
        }
    }

    private fun cleanUpStaleTempFiles(folder: File) {
        folder.listFiles()
            ?.filter { it.extension == "tmp" }
            ?.forEach {
                it.delete()
            }
    }

    private fun migrateFile(
        oldFile: File,
        newFile:  File,
    ) {
        if (!oldFile.exists()) return

        // A non-empty destination is treated as already migrated and kept, and the old copy is
        // dropped. An empty destination does not count as migrated.
        if (newFile.exists() && newFile.length() > 0) {
            oldFile.delete()
            return
        }

        if (oldFile.renameTo(newFile)) return

        // Copying into a sibling .tmp and then renaming it means newFile never holds a partial
        // copy. After a crash only the .tmp is left, and the next run removes it.
        val tempFile = File(newFile.parent, "${newFile.name}.tmp")

        try {
            oldFile.copyTo(tempFile, overwrite = true)
            // The source is deleted only after the rename succeeds, so any failure leaves it in
            // place for the next launch.
            if (tempFile.renameTo(newFile)) {
                oldFile.delete()
            }
        } catch (e: Throwable) {
            PLYLogger.w("Migration failed for ${oldFile.name}: ${e.message}", e)
        } finally {
            // Runs after a failed copy and after a failed rename alike.
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }
}
