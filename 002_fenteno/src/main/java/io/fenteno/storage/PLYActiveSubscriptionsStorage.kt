/*
 * Keeps the active subscription records in memory and mirrors them to a JSON file through
 * JsonFileStorage. set replaces the list, sends derived session facts to the session storage,
 * saves, and updates the last-call date in shared storage. load swaps in the file contents only
 * when the engine returns a non-null list.
 */
package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import kotlinx.serialization.builtins.ListSerializer

internal object PLYActiveSubscriptionsStorage {
    private const val FILE_NAME = "user_active_subscriptions.json"

    private var subscriptions = mutableListOf<PLYSubscriptionData>()

    private val engine = JsonFileStorage(
        FILE_NAME,
        StorageJson.json,
        ListSerializer(PLYSubscriptionData.serializer()),
        fentenoScope
    )

    init { engine.ensureFileExists() }

    internal fun subscriptions(): List<PLYSubscriptionData> {
        // Returns a copy, so callers cannot change the stored list.
        return subscriptions.toList()
    }

    fun set(new: List<PLYSubscriptionData>) {
        subscriptions = new.toMutableList()
        StorageComponents.sessionStorageProvider?.invoke()?.updateActiveSubscriptions(
            new.toActiveSessionFacts(),
        )
        // The list is read inside the lambda, so the value saved is whatever subscriptions holds
        // when the engine runs it.
        engine.save { subscriptions }
        // One sandbox record is enough to clear the date: a production plus a sandbox entry stores
        // null.
        val isSandbox = new.any { it.data.environment == PLYEnvironment.SANDBOX }
        val sharedStorage = StorageComponents.sharedStorageProvider?.invoke()
        if (isSandbox) {
            sharedStorage?.setLastCallSubscription(null)
        } else {
            sharedStorage?.setLastCallSubscription(DateUtils.getCurrentDate())
        }
    }

    internal suspend fun load() {
        // A null result leaves the current list untouched.
        engine.load()?.let { loaded ->
            subscriptions = loaded.toMutableList()
        }
    }

    internal fun close() {
    }
}
