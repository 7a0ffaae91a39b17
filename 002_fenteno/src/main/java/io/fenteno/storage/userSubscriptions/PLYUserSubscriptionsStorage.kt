/*
 * Keeps an in-memory copy of the user's active and expired subscriptions, persisted as JSON
 * through a file storage engine. Until loadUserSubscriptions succeeds, the copy is the empty
 * default; once loaded, it is handed to the reshaper hook. Each setter replaces one list in place
 * under the lock, pushes session facts to the session storage, saves, then updates the shared
 * storage's last-call date. Readers take copies under the same lock.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.toActiveSessionFacts
import io.fenteno.storage.toExpiredSessionFacts

object PLYUserSubscriptionsStorage {

    private const val FILE_NAME = "user_subscriptions_storage.json"

    private val engine: JsonFileStorage<PLYUserSubscriptions> = JsonFileStorage(
        fileName = FILE_NAME,
        json = StorageJson.json,
        serializer = PLYUserSubscriptions.serializer(),
        scope = fentenoScope,
    )

    private var userSubscriptions: PLYUserSubscriptions = PLYUserSubscriptions()

    private val lock = Any()

    suspend fun loadUserSubscriptions() {
        // When nothing is loaded, the current copy stays, and neither the hook nor the log runs.
        val loaded = engine.load(true) ?: return
        synchronized(lock) { userSubscriptions = loaded }
        // The hook gets the live object rather than a copy, and it is called outside the lock.
        StorageComponents.subscriptionsReshaper?.invoke(userSubscriptions)
        PortHolder.loggerPort.internalLog("User subscriptions loaded successfully")
    }

    /**
     * The engine receives a lambda, so it reads whatever object the field holds at the moment it
     * invokes it.
     */
    private fun save() = engine.save { userSubscriptions }

    fun close() {}

    /**
     * The list is copied with toList, so callers never see later in-place changes.
     */
    fun getActiveSubscriptions() = synchronized(lock) {
        userSubscriptions.activeSubscriptions.toList()
    }

    fun getExpiredSubscriptions() = synchronized(lock) {
        userSubscriptions.expiredSubscriptions.toList()
    }

    fun setActiveSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(lock) {
            // The list is cleared and refilled in place.
            userSubscriptions.activeSubscriptions.clear()
            userSubscriptions.activeSubscriptions.addAll(subscriptions)

            StorageComponents.sessionStorageProvider?.invoke()?.let {
                it.updateActiveSubscriptions(subscriptions.toActiveSessionFacts())
            }

            save()

            val sharedStorage = StorageComponents.sharedStorageProvider?.invoke()
            // With a single sandbox entry, the date is cleared; otherwise it is set to now. An
            // empty list gives any() false, so it also sets the date.
            val anyActiveSandbox = subscriptions.any { (it.data.environment == PLYEnvironment.SANDBOX) }
            if (anyActiveSandbox) {
                sharedStorage?.setLastCallSubscription(null)
            } else {
                sharedStorage?.setLastCallSubscription(
                    DateUtils.getCurrentDate(),
                )
            }
        }
    }

    /**
     * This mirrors setActiveSubscriptions, but the sandbox check here looks at the expired
     * entries.
     */
    fun setExpiredSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(lock) {
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.addAll(subscriptions)

            StorageComponents.sessionStorageProvider?.invoke()?.let {
                it.updateExpiredSubscriptions(subscriptions.toExpiredSessionFacts())
            }

            save()

            val sharedStorage = StorageComponents.sharedStorageProvider?.invoke()
            val anyActiveSandbox = subscriptions.any { (it.data.environment == PLYEnvironment.SANDBOX) }
            if (anyActiveSandbox) {
                sharedStorage?.setLastCallSubscription(null)
            } else {
                sharedStorage?.setLastCallSubscription(
                    DateUtils.getCurrentDate(),
                )
            }
        }
    }
}
