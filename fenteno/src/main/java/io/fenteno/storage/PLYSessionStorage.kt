package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

/**
 * The session built-in attributes (SharedPreferences `io.fenteno.session`): app sessions, the
 * opening streak, facts about the active and expired subscriptions, offer eligibility and the
 * dynamic built-in attributes that web purchases bring. Without a context the values live in memory
 * only.
 *
 * [toMap] gives them as built-in attributes, leaving out those the privacy [gate] disables.
 */
internal class PLYSessionStorage(
    context: Context?,
    private val gate: PrivacyGates,
    private val userDefaults: PLYStorage,
) {
    private val preferences: SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val memory = mutableMapOf<String, Any?>()

    @Synchronized
    private fun getString(key: String): String? =
        if (preferences != null) preferences.getString(key, null) else memory[key] as? String

    @Synchronized
    private fun putString(key: String, value: String?) {
        if (preferences != null) preferences.edit().putString(key, value).apply() else memory[key] = value
    }

    @Synchronized
    private fun getInt(key: String): Int =
        if (preferences != null) preferences.getInt(key, 0) else memory[key] as? Int ?: 0

    @Synchronized
    private fun putInt(key: String, value: Int) {
        if (preferences != null) preferences.edit().putInt(key, value).apply() else memory[key] = value
    }

    @Synchronized
    private fun getBoolean(key: String): Boolean =
        if (preferences != null) preferences.getBoolean(key, false) else memory[key] as? Boolean ?: false

    @Synchronized
    private fun putBoolean(key: String, value: Boolean) {
        if (preferences != null) preferences.edit().putBoolean(key, value).apply() else memory[key] = value
    }

    @Synchronized
    private fun remove(keys: Collection<String>) {
        if (preferences != null) {
            val editor = preferences.edit()
            keys.forEach { editor.remove(it) }
            editor.apply()
        } else {
            keys.forEach { memory.remove(it) }
        }
    }

    private fun getStringList(key: String): List<String> =
        getString(key)?.let { runCatching { StorageJson.json.decodeFromString<List<String>>(it) }.getOrNull() }
            ?: emptyList()

    private fun putStringList(key: String, value: List<String>) =
        putString(key, StorageJson.json.encodeToString(value))

    private fun getFacts(key: String): SubscriptionSessionFacts? =
        getString(key)?.let { runCatching { StorageJson.json.decodeFromString<SubscriptionSessionFacts>(it) }.getOrNull() }

    var numberOfAppSessions: Int
        get() = getInt(KEY_NUMBER_OF_APP_SESSIONS)
        set(value) = putInt(KEY_NUMBER_OF_APP_SESSIONS, value)

    /** Start of the previous session, ISO-8601. */
    var lastAppSessionAt: String?
        get() = getString(BuiltInAttribute.Consent.LAST_APP_SESSION_AT.key)
        set(value) = putString(BuiltInAttribute.Consent.LAST_APP_SESSION_AT.key, value)

    /** Start of the current session, ISO-8601. */
    var currentSessionAt: String?
        get() = getString(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT.key)
        set(value) = putString(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT.key, value)

    var consecutiveDaysOpened: Int
        get() = getInt(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED.key)
        set(value) = putInt(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED.key, value)

    var hasExpiredSubscription: Boolean
        get() = getBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION)
        set(value) = putBoolean(KEY_HAS_EXPIRED_SUBSCRIPTION, value)

    var hasNonConsumable: Boolean
        get() = getBoolean(KEY_HAS_NON_CONSUMABLE)
        set(value) = putBoolean(KEY_HAS_NON_CONSUMABLE, value)

    /**
     * The presentation debug mode; reads false while the configuration doesn't enable the debug
     * feature.
     */
    var debugModeEnabled: Boolean
        get() = getBoolean(KEY_DEBUG_MODE_ENABLED) && userDefaults.configuration.presentationDebugFeatureEnabled
        set(value) = putBoolean(KEY_DEBUG_MODE_ENABLED, value)

    /** Public ids of the plans whose offer the user is eligible to. */
    var offerEligiblePlans: List<String>
        get() = getStringList(KEY_OFFER_ELIGIBLE_PLANS)
        set(value) = putStringList(KEY_OFFER_ELIGIBLE_PLANS, value)

    /** Public ids of the products holding such plans. */
    var offerEligibleProducts: List<String>
        get() = getStringList(KEY_OFFER_ELIGIBLE_PRODUCTS)
        set(value) = putStringList(KEY_OFFER_ELIGIBLE_PRODUCTS, value)

    /** Keeps the facts of the active subscriptions. */
    fun updateActiveSubscriptions(facts: SubscriptionSessionFacts) {
        putString(KEY_ACTIVE_FACTS, StorageJson.json.encodeToString(facts))
    }

    /** Keeps the facts of the expired subscriptions and marks them as set. */
    fun updateExpiredSubscriptions(facts: SubscriptionSessionFacts) {
        hasExpiredSubscription = facts.subscription != null
        putBoolean(KEY_EXPIRED_FACTS_SET, true)
        putString(KEY_EXPIRED_FACTS, StorageJson.json.encodeToString(facts))
    }

    /** True once the expired subscriptions have been stored since the last clear. */
    fun hasExpiredSubscriptionsAlreadySet(): Boolean = getBoolean(KEY_EXPIRED_FACTS_SET)

    /**
     * Stores an attribute that the backend computed (from a web purchase) under [key].
     */
    @Synchronized
    fun setDynamicBuiltInAttribute(key: String, value: PLYUserAttributeValue): PLYDynamicBuiltInAttributeResult {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return PLYDynamicBuiltInAttributeResult.SKIPPED_INVALID_KEY
        if (gate.disallowUserAttributes()) return PLYDynamicBuiltInAttributeResult.SKIPPED_PRIVACY
        val current = dynamicAttributes()
        if (trimmed !in current && current.size >= MAX_DYNAMIC_ATTRIBUTES) {
            return PLYDynamicBuiltInAttributeResult.SKIPPED_LIMIT_REACHED
        }
        val updated = current + (trimmed to StoredDynamicAttribute(value.type, value.toJson()))
        val text = runCatching { StorageJson.json.encodeToString(updated) }.getOrNull()
            ?: return PLYDynamicBuiltInAttributeResult.SKIPPED_STORAGE_UNAVAILABLE
        if (preferences == null) return PLYDynamicBuiltInAttributeResult.SKIPPED_STORAGE_UNAVAILABLE
        val written = preferences.edit().putString(KEY_DYNAMIC_ATTRIBUTES, text).commit()
        return if (written) PLYDynamicBuiltInAttributeResult.STORED else PLYDynamicBuiltInAttributeResult.SKIPPED_STORAGE_UNAVAILABLE
    }

    private fun dynamicAttributes(): Map<String, StoredDynamicAttribute> =
        getString(KEY_DYNAMIC_ATTRIBUTES)?.let {
            runCatching { StorageJson.json.decodeFromString<Map<String, StoredDynamicAttribute>>(it) }.getOrNull()
        } ?: emptyMap()

    /**
     * The built-in attributes by name (these of the session and those drawn from the user data:
     * screens, placements, campaigns), without those privacy disables. Values are
     * String, Int, Float, Boolean, lists of them or null.
     */
    fun toMap(): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        fun put(attribute: BuiltInAttribute.Consent, value: Any?) {
            if (!gate.isAttributedDisabled(attribute)) map[attribute.key] = value
        }
        map[KEY_NUMBER_OF_APP_SESSIONS] = numberOfAppSessions
        put(BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT, currentSessionAt)
        put(BuiltInAttribute.Consent.LAST_APP_SESSION_AT, lastAppSessionAt)
        put(BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED, consecutiveDaysOpened)
        map[KEY_HAS_EXPIRED_SUBSCRIPTION] = hasExpiredSubscription
        map[KEY_HAS_NON_CONSUMABLE] = hasNonConsumable
        map[KEY_OFFER_ELIGIBLE_PLANS] = offerEligiblePlans
        map[KEY_OFFER_ELIGIBLE_PRODUCTS] = offerEligibleProducts

        val active = getFacts(KEY_ACTIVE_FACTS)
        active?.subscription?.let { facts ->
            map["active_subscription_plan"] = facts.planPublicId
            map["active_subscription_promotional_offer"] = facts.offerPublicId
            map["active_subscription_offer_type"] = facts.offerType
            map["active_subscription_status"] = facts.subscriptionStatus
            map["active_subscription_started_at"] = facts.startedAt
            map["active_subscription_next_renewal_at"] = facts.nextRenewalAt
        }
        active?.let { map["active_subscription_cumulated_revenues_in_usd"] = it.cumulatedRevenuesInUSD }

        val expired = getFacts(KEY_EXPIRED_FACTS)
        expired?.subscription?.let { facts ->
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN, facts.planPublicId)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER, facts.offerPublicId)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE, facts.offerType)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT, facts.startedAt)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT, facts.expiredAt)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS, facts.durationInDays)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS, facts.durationInWeeks)
            put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS, facts.durationInMonths)
        }
        expired?.let { put(BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD, it.cumulatedRevenuesInUSD) }
        if (active != null || expired != null) {
            put(
                BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
                (active?.cumulatedRevenuesInUSD ?: 0f) + (expired?.cumulatedRevenuesInUSD ?: 0f),
            )
        }

        runCatching { PLYUserDataStorage.builtInAttributes { gate.isAttributedDisabled(it) } }
            .getOrNull()?.forEach { (key, value) -> map[key] = value }

        if (!gate.disallowUserAttributes()) {
            dynamicAttributes().forEach { (key, stored) ->
                if (key !in map) map[key] = PLYUserAttributeValue.fromJson(stored.type, stored.value)?.let { toMapValue(it) }
            }
        }
        return map
    }

    /** Dates stay text here: the map goes to JSON. */
    private fun toMapValue(value: PLYUserAttributeValue): Any? = when (value) {
        is PLYUserAttributeValue.DateValue -> value.value
        is PLYUserAttributeValue.InstantValue -> value.value
        else -> value.toPublicValue()
    }

    /** Forgets the subscription facts (active and expired) and the flags derived from them. */
    fun clearSubscriptionsStorage() {
        remove(listOf(KEY_ACTIVE_FACTS, KEY_EXPIRED_FACTS, KEY_EXPIRED_FACTS_SET, KEY_HAS_EXPIRED_SUBSCRIPTION, KEY_HAS_NON_CONSUMABLE))
    }

    /** Forgets the offer eligibility. */
    fun clearEligibilityStorage() {
        remove(listOf(KEY_OFFER_ELIGIBLE_PLANS, KEY_OFFER_ELIGIBLE_PRODUCTS))
    }

    /** Forgets everything. */
    @Synchronized
    fun clearAll() {
        if (preferences != null) preferences.edit().clear().apply() else memory.clear()
    }

    /**
     * Deletes the stored values of the attributes that privacy now restricts; the expired
     * subscription facts go as a whole when any of theirs is restricted, and the dynamic attributes
     * when user attributes are disallowed.
     */
    fun clearForPrivacy(list: List<BuiltInAttribute>) {
        val keys = list.map { it.key }.toMutableSet()
        if (list.any { it.key.startsWith(EXPIRED_PREFIX) }) keys += KEY_EXPIRED_FACTS
        if (gate.disallowUserAttributes()) keys += KEY_DYNAMIC_ATTRIBUTES
        remove(keys)
    }

    /** A dynamic built-in attribute as stored: its type and its JSON value. */
    @Serializable
    private data class StoredDynamicAttribute(val type: PLYUserAttributeType, val value: JsonElement)

    private companion object {
        const val PREFERENCES_NAME = "io.fenteno.session"
        const val KEY_NUMBER_OF_APP_SESSIONS = "number_of_app_sessions"
        const val KEY_HAS_EXPIRED_SUBSCRIPTION = "has_expired_subscription"
        const val KEY_HAS_NON_CONSUMABLE = "has_non_consumable"
        const val KEY_DEBUG_MODE_ENABLED = "debug_mode_enabled"
        const val KEY_OFFER_ELIGIBLE_PLANS = "offer_eligible_plans"
        const val KEY_OFFER_ELIGIBLE_PRODUCTS = "offer_eligible_products"
        const val KEY_ACTIVE_FACTS = "active_subscriptions_facts"
        const val KEY_EXPIRED_FACTS = "expired_subscriptions_facts"
        const val KEY_EXPIRED_FACTS_SET = "expired_subscriptions_set"
        const val KEY_DYNAMIC_ATTRIBUTES = "dynamic_built_in_attributes"
        const val EXPIRED_PREFIX = "expired_subscription_"

        /** The most dynamic built-in attributes kept. */
        const val MAX_DYNAMIC_ATTRIBUTES = 50
    }
}
