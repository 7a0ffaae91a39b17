/*
 * Keeps purchased plans in memory but persists only their vendor ids as JSON. load turns stored
 * ids back into plans through planResolver and then marks the file as read. set replaces the list
 * and saves, and each save first waits on fileRead so it does not get ahead of the initial load.
 */
package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.models.PLYPlan
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal object PLYPurchasesStorage {
    private const val FILE_NAME = "user_purchases.json"

    /**
     * This list is exposed and mutable, while purchases() hands out a copy.
     */
    internal val purchases: MutableList<PLYPlan> = mutableListOf()

    private var fileRead = false

    private val engine = JsonFileStorage(
        FILE_NAME,
        StorageJson.json,
        ListSerializer(String.serializer()),
        fentenoScope
    )

    init { engine.ensureFileExists() }

    internal fun purchases(): List<PLYPlan> {
        return purchases.toList()
    }

    fun set(new: List<PLYPlan>) {
        purchases.clear()
        purchases.addAll(new)
        save()
    }

    internal suspend fun load() {
        try {
            val ids = engine.load().orEmpty()
            val resolver = StorageComponents.planResolver
            // This appends without clearing. Ids the resolver cannot map are dropped, and all of
            // them are dropped when no resolver is set.
            purchases.addAll(ids.mapNotNull { resolver?.invoke(it) })
        } finally {
            // Set in finally so waiting saves are released even if loading throws.
            fileRead = true
        }
    }

    private fun save() {
        // Plans with a null vendorId are not written, so they are lost after the next load.
        val ids = purchases.mapNotNull { it.vendorId }
        engine.save(
            isFileReadInit = {
                // Waits for the initial load, giving up after three 5s attempts
                var attempts = 0
                while (!fileRead) {
                    delay(5000)
                    attempts++
                    if (attempts >= 3) fileRead = true
                }
            }
        ) { ids }
    }

    internal fun close() {
    }
}
