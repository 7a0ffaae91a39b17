package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.encodeToString
import java.util.UUID

/**
 * The SDK's key-value storage (SharedPreferences `io.fenteno.storage`): the configuration and
 * products last loaded, the user ids, the device id, purchase tokens and the auto-import state.
 * Without a context the values live in memory only.
 */
internal class PLYStorage(context: Context?) {

    private val preferences: SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val memory = mutableMapOf<String, Any?>()

    private fun getString(key: String): String? =
        preferences?.getString(key, null) ?: memory[key] as? String

    private fun putString(key: String, value: String?) {
        if (preferences != null) preferences.edit().putString(key, value).apply() else memory[key] = value
    }

    private fun getLong(key: String, default: Long): Long =
        preferences?.getLong(key, default) ?: (memory[key] as? Long ?: default)

    private fun putLong(key: String, value: Long) {
        if (preferences != null) preferences.edit().putLong(key, value).apply() else memory[key] = value
    }

    private fun getStringList(key: String): List<String> =
        getString(key)?.let { runCatching { PLYJsonProvider.json.decodeFromString<List<String>>(it) }.getOrNull() } ?: emptyList()

    private fun putStringList(key: String, value: List<String>) =
        putString(key, PLYJsonProvider.json.encodeToString(value))

    /** The configuration last loaded; a default one before the first load. */
    var configuration: PLYConfiguration = PLYConfiguration()
        get() {
            if (!configurationLoaded) {
                configurationLoaded = true
                getString(KEY_CONFIGURATION)?.let { text ->
                    runCatching { PLYJsonProvider.json.decodeFromString<PLYConfiguration>(text) }.getOrNull()
                }?.let { field = it }
            }
            return field
        }
        set(value) {
            field = value
            configurationLoaded = true
            putString(KEY_CONFIGURATION, runCatching { PLYJsonProvider.json.encodeToString(value) }.getOrNull())
        }
    private var configurationLoaded = false

    /** The products of the configuration, kept in memory. */
    @Volatile
    @get:JvmName("productsList")
    var products: List<PLYProduct> = emptyList()

    fun getProducts(): List<PLYProduct> = products

    /** The events the backend wants to receive. */
    val trackedEvents: List<String>? get() = configuration.trackedEvents

    /** Difference between the server's clock and the device's, in milliseconds. */
    var timeDrift: Long
        get() = getLong(KEY_TIME_DRIFT, 0L)
        set(value) = putLong(KEY_TIME_DRIFT, value)

    /** The date of the last fetch of the user's subscriptions. */
    var lastCallSubscription: String?
        get() = getString(KEY_LAST_CALL_SUBSCRIPTION)
        @JvmName("putLastCallSubscription")
        set(value) = putString(KEY_LAST_CALL_SUBSCRIPTION, value)

    fun setLastCallSubscription(date: String?) {
        lastCallSubscription = date
    }

    /** The app's id of the user, when logged in. */
    var vendorUserId: String?
        @JvmName("vendorUserIdValue")
        get() = getString(KEY_VENDOR_USER_ID)
        set(value) = putString(KEY_VENDOR_USER_ID, value)

    fun getVendorUserId(): String? = vendorUserId

    fun removeVendorUserId() = putString(KEY_VENDOR_USER_ID, null)

    /** The vendor user id in Base64, as the request headers carry it. */
    val vendorUserIdEncoded: String?
        @JvmName("vendorUserIdEncodedValue")
        get() = vendorUserId?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

    fun getVendorUserIdEncoded(): String? = vendorUserIdEncoded

    /** Whether the user bought something through the SDK. */
    var hasPurchased: Boolean
        get() = getString(KEY_HAS_PURCHASED) == "true"
        set(value) = putString(KEY_HAS_PURCHASED, value.toString())

    fun hasAnonymousUserId(): Boolean = getString(KEY_ANONYMOUS_USER_ID) != null

    fun setAnonymousUserId(id: String) = putString(KEY_ANONYMOUS_USER_ID, id)

    /** The anonymous id of the user; made and kept on first use. */
    fun getAnonymousUserId(): String = getString(KEY_ANONYMOUS_USER_ID)
        ?: UUID.randomUUID().toString().also { setAnonymousUserId(it) }

    /** The id of this installation. */
    val deviceId: String
        get() = getString(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also { putString(KEY_DEVICE_ID, it) }

    val deviceOsName: String get() = "Android"
    val deviceVersion: String get() = Build.VERSION.RELEASE ?: ""
    val deviceManufacturer: String get() = Build.MANUFACTURER ?: ""
    val deviceModel: String get() = Build.MODEL ?: ""

    /**
     * True the first time it is asked on this installation: the SDK sends AppInstalled then.
     */
    fun isFirstLaunch(): Boolean {
        if (getString(KEY_INSTALLED) != null) return false
        putString(KEY_INSTALLED, "true")
        return true
    }

    /** Purchase tokens not yet validated by the backend. */
    fun getPendingTokens(): List<String> = getStringList(KEY_PENDING_TOKENS)

    fun savePendingToken(token: String) = putStringList(KEY_PENDING_TOKENS, (getPendingTokens() + token).distinct())

    fun removePendingToken(token: String) = putStringList(KEY_PENDING_TOKENS, getPendingTokens() - token)

    /** The tokens of the active store subscriptions seen at the last fetch. */
    fun getActiveTokens(): List<String> = getStringList(KEY_ACTIVE_TOKENS)

    fun saveActivePurchasesToken(tokens: List<String>) = putStringList(KEY_ACTIVE_TOKENS, tokens)

    var autoImportDone: Boolean
        get() = getString(KEY_AUTO_IMPORT_DONE) == "true"
        set(value) = putString(KEY_AUTO_IMPORT_DONE, value.toString())

    var autoImportRetryCount: Int
        get() = getLong(KEY_AUTO_IMPORT_RETRY_COUNT, 0L).toInt()
        set(value) = putLong(KEY_AUTO_IMPORT_RETRY_COUNT, value.toLong())

    /** ISO-8601 date of the last auto-import attempt. */
    var autoImportRetryDate: String?
        get() = getString(KEY_AUTO_IMPORT_RETRY_DATE)
        set(value) = putString(KEY_AUTO_IMPORT_RETRY_DATE, value)

    /**
     * Forgets the configuration, the products and the user; the device id and the install mark
     * stay.
     */
    fun clear() {
        val keep = listOf(KEY_DEVICE_ID, KEY_INSTALLED, KEY_ANONYMOUS_USER_ID)
        val kept = keep.associateWith { getString(it) }
        preferences?.edit()?.clear()?.apply()
        memory.clear()
        kept.forEach { (key, value) -> value?.let { putString(key, it) } }
        products = emptyList()
        configuration = PLYConfiguration()
    }

    private companion object {
        const val PREFERENCES_NAME = "io.fenteno.storage"
        const val KEY_CONFIGURATION = "configuration"
        const val KEY_TIME_DRIFT = "time_drift"
        const val KEY_LAST_CALL_SUBSCRIPTION = "last_call_subscription"
        const val KEY_VENDOR_USER_ID = "vendor_user_id"
        const val KEY_HAS_PURCHASED = "has_purchased"
        const val KEY_ANONYMOUS_USER_ID = "anonymous_user_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_INSTALLED = "installed"
        const val KEY_PENDING_TOKENS = "pending_tokens"
        const val KEY_ACTIVE_TOKENS = "active_tokens"
        const val KEY_AUTO_IMPORT_DONE = "auto_import_done"
        const val KEY_AUTO_IMPORT_RETRY_COUNT = "auto_import_retry_count"
        const val KEY_AUTO_IMPORT_RETRY_DATE = "auto_import_retry_date"
    }
}
