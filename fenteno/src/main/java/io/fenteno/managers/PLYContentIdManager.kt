package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Keeps the content id an app attached to a purchase, so that the receipt sent to the backend
 * carries it.
 *
 * A content id is first saved under the store product id when the purchase starts, then moved to
 * the purchase token once the receipt is validated (or pending). The entries are kept in
 * `content_ids.json` in the SDK's cache folder and survive restarts.
 */
internal object PLYContentIdManager : PLYCoroutineScope {

    override val job: CompletableJob = SupervisorJob()

    /**
     * One saved content id, keyed by store product id, by purchase token, or both.
     */
    @Serializable
    internal data class ContentIdStorage(
        @SerialName("product_id")
        val productId: String? = null,
        @SerialName("content_id")
        val contentId: String,
        @SerialName("purchase_token")
        val purchaseToken: String? = null,
    )

    /**
     * With no context the parent is null and the path resolves relative to the working directory.
     */
    internal val folder by lazy { File(PLYManager.safeContext?.cacheDir, "fenteno") }

    private const val FILE_NAME = "content_ids.json"

    private val contentIds = mutableListOf<ContentIdStorage>()

    private var saveJob: Job? = null

    init {
        // Entries saved in an earlier run are merged with those saved before the file is read.
        launch(Dispatchers.IO) { retrieveContentIds() }
    }

    fun saveForStoreProductId(storeProductId: String, contentId: String) {
        synchronized(contentIds) {
            contentIds.removeAll { it.productId == storeProductId && it.purchaseToken == null }
            contentIds.add(ContentIdStorage(productId = storeProductId, contentId = contentId))
        }
        save()
    }

    /**
     * A null [contentId] saves nothing.
     */
    fun saveForPurchaseToken(purchaseToken: String, contentId: String?) {
        contentId ?: return
        synchronized(contentIds) {
            contentIds.removeAll { it.purchaseToken == purchaseToken }
            contentIds.add(ContentIdStorage(purchaseToken = purchaseToken, contentId = contentId))
        }
        save()
    }

    fun getForStoreProductId(storeProductId: String): String? = synchronized(contentIds) {
        contentIds.lastOrNull { it.productId == storeProductId }?.contentId
    }

    fun getForPurchaseToken(purchaseToken: String): String? = synchronized(contentIds) {
        contentIds.lastOrNull { it.purchaseToken == purchaseToken }?.contentId
    }

    /**
     * Drops the content ids saved under a store product id, once they are keyed by purchase token.
     */
    fun removeForProduct(storeProductId: String) {
        val removed = synchronized(contentIds) {
            contentIds.removeAll { it.productId == storeProductId && it.purchaseToken == null }
        }
        if (removed) save()
    }

    internal fun hasFile(): Boolean = File(folder, FILE_NAME).exists()

    /**
     * Adds the entries of the file that are not in memory yet. Blank or unreadable content is
     * logged and leaves the entries in memory untouched.
     */
    internal fun readFromFile(inputStream: FileInputStream) {
        val text = inputStream.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotBlank() } ?: return
        val saved = try {
            PLYJsonProvider.json.decodeFromString(ListSerializer(ContentIdStorage.serializer()), text)
        } catch (e: Exception) {
            PLYLogger.internalLog("Error reading content ids", e, LogLevel.INFO)
            return
        }
        synchronized(contentIds) {
            saved.filter { entry ->
                contentIds.none { it.productId == entry.productId && it.purchaseToken == entry.purchaseToken }
            }.let { contentIds.addAll(0, it) }
        }
    }

    /**
     * Writes every entry as a JSON list to [outputStream].
     */
    internal fun saveInFile(outputStream: FileOutputStream) {
        val snapshot = synchronized(contentIds) { contentIds.toList() }
        outputStream.write(
            PLYJsonProvider.json.encodeToString(ListSerializer(ContentIdStorage.serializer()), snapshot)
                .toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Only the latest write runs when saves follow each other quickly.
     */
    private fun save() {
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            if (!folder.exists()) folder.mkdirs()
            saveContentIds()
        }
    }
}
