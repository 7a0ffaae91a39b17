package io.fenteno.storage.userData

import android.os.Handler
import android.os.Looper
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYEvent
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson

/**
 * The user's data, kept in `filesDir/fenteno/user_data.json`: the user attributes (set by the app
 * or by the SDK) and what the SDK recorded of the screens, placements, campaigns and A/B tests
 * shown. The file is read on first use; every change is saved in the background.
 */
internal object PLYUserDataStorage {

    private const val FILE_NAME = "user_data.json"

    private val engine = JsonFileStorage(FILE_NAME, StorageJson.json, PLYUserData.serializer(), fentenoScope)

    private var data = PLYUserData()

    /** True once the file has been read (it can only be once the SDK has a context). */
    private var loaded = false

    private val lock = Any()

    private val privacy get() = PLYManager.storageDependencies.privacyGates

    /** Runs [block] on the data, read from the file first if it hasn't been yet. */
    private fun <R> withData(block: (PLYUserData) -> R): R = synchronized(lock) {
        if (!loaded && PLYManager.storageDependencies.safeContext != null) {
            loaded = true
            engine.loadNow()?.let { stored ->
                // Values set before the file was read win over the stored ones.
                val keys = data.userAttributes.map { it.key }.toSet()
                stored.userAttributes.removeAll { it.key in keys }
                stored.userAttributes.addAll(data.userAttributes)
                data = stored
            }
        }
        block(data)
    }

    /** Saves a copy taken under the lock, so the background write never sees a list being changed. */
    private fun save() = engine.save {
        synchronized(lock) { data.copyWithOwnLists() }
    }

    /** A copy whose lists are its own, so changes to the stored data never reach it. */
    private fun PLYUserData.copyWithOwnLists() = copy(
        userAttributes = userAttributes.toMutableList(),
        screens = screens.toMutableList(),
        placements = placements.toMutableList(),
        campaigns = campaigns.toMutableList(),
        abTests = abTests.toMutableList(),
        offerings = offerings.toMutableList(),
    )

    /** The stored data (attributes with their legal basis, recorded entities). */
    val userData: PLYUserData get() = withData { it.copyWithOwnLists() }

    /**
     * The user attributes by key, as the app reads them (String, Int, Float, Boolean, Date,
     * Instant or an Array).
     */
    val userAttributes: Map<String, Any>
        get() = withData { data ->
            data.userAttributes.mapNotNull { attribute ->
                attribute.typedValue()?.toPublicValue()?.let { attribute.key to it }
            }.toMap()
        }

    /** The value of the attribute [key] as the app reads it, or null. */
    fun getUserAttribute(key: String): Any? =
        withData { data -> data.userAttributes.firstOrNull { it.key == key }?.typedValue()?.toPublicValue() }

    /**
     * Sets the attribute [key]; [Fenteno.userAttributeListener] hears of it. An [PLYDataProcessingLegalBasis.OPTIONAL]
     * attribute is not stored while the user disallows personalization.
     */
    fun setUserAttribute(
        key: String,
        value: PLYUserAttributeValue,
        dataProcessingLegalBasis: PLYDataProcessingLegalBasis,
        source: PLYUserAttributeSource = PLYUserAttributeSource.APP,
    ) {
        setUserAttributeInternal(key, value, dataProcessingLegalBasis, source)
    }

    /**
     * Sets the attribute [key]; false when it was refused (blank key, or an optional attribute
     * while personalization is disallowed).
     */
    fun setUserAttributeInternal(
        key: String,
        value: PLYUserAttributeValue,
        legalBasis: PLYDataProcessingLegalBasis,
        attributeSource: PLYUserAttributeSource,
    ): Boolean {
        if (key.isBlank()) return false
        if (legalBasis == PLYDataProcessingLegalBasis.OPTIONAL && runCatching { privacy.disallowUserAttributes() }.getOrDefault(false)) {
            PortHolder.loggerPort.internalLog("User attribute $key not stored: personalization is disallowed", null, LogLevel.INFO)
            return false
        }
        val attribute = PLYUserAttribute(
            key = key,
            type = value.type,
            value = value.toJson(),
            processingLegalBasis = legalBasis,
            source = attributeSource,
            updatedAt = DateUtils.getCurrentDate(),
        )
        withData { data ->
            data.userAttributes.removeAll { it.key == key }
            data.userAttributes.add(attribute)
        }
        save()
        value.toPublicValue()?.let { publicValue ->
            notifyListener { it.onUserAttributeSet(key, value.type, publicValue, attributeSource) }
        }
        return true
    }

    /** Removes the attribute [key], if set. */
    fun removeUserAttribute(key: String, source: PLYUserAttributeSource = PLYUserAttributeSource.FENTENO) {
        val removed = withData { data -> data.userAttributes.removeAll { it.key == key } }
        if (!removed) return
        save()
        notifyListener { it.onUserAttributeRemoved(key, source) }
    }

    private fun notifyListener(call: (io.fenteno.ext.UserAttributeListener) -> Unit) {
        val listener = Fenteno.userAttributeListener ?: return
        Handler(Looper.getMainLooper()).post {
            runCatching { call(listener) }.onFailure {
                PortHolder.loggerPort.e("UserAttributeListener failed", it)
            }
        }
    }

    /** The recorded campaign [publicId], or null if it was never shown. */
    fun getCampaignEntity(publicId: String): PLYCampaignEntity? =
        withData { data -> data.campaigns.firstOrNull { it.publicId == publicId } }

    /** Forgets what was recorded of the campaigns (the user disallowed campaigns). */
    fun clearCampaigns() {
        withData { it.campaigns.clear() }
        save()
    }

    /** The offerings for the `X-OFFERING` header, at most the configuration's maximum (the latest). */
    fun getInternalDynamicOfferings(): List<PLYInternalDynamicOffering> {
        val max = runCatching { PLYManager.storageDependencies.offeringMaxNumber }.getOrDefault(DEFAULT_MAX_OFFERINGS)
        return withData { data -> data.offerings.takeLast(max.coerceAtLeast(0)) }
    }

    /**
     * Records that the screen [presentationId] (shown through [placementId]) led to a purchase at
     * [convertedTimestamp].
     */
    fun updateConvertedScreenEntity(presentationId: String, placementId: String?, convertedTimestamp: String) {
        withData { data ->
            if (!runCatching { privacy.disallowScreens() }.getOrDefault(false)) {
                data.updateScreen(presentationId) { it.copy(convertedAt = convertedTimestamp) }
                data.lastPresentationConverted = presentationId
            }
            if (placementId != null && !runCatching { privacy.disallowPlacements() }.getOrDefault(false)) {
                data.updatePlacement(placementId) { it.copy(convertedAt = convertedTimestamp) }
                data.lastPlacementConverted = placementId
            }
        }
        save()
    }

    /** Counts a display of the screen, placement and A/B test of a PRESENTATION_VIEWED [event]. */
    fun onPresentationDisplayed(event: PLYEvent, now: String) {
        val properties = event.properties
        val presentation = (event as? PLYEvent.PresentationViewed)?.presentation
        val screenId = presentation?.internalId ?: properties.displayedPresentation
        val placementId = presentation?.internalPlacementId ?: properties.placementId
        withData { data ->
            if (screenId != null && !runCatching { privacy.disallowScreens() }.getOrDefault(false)) {
                data.updateScreen(screenId) { it.copy(displayCount = it.displayCount + 1, lastDisplayedAt = now) }
                data.lastPresentationDisplayed = screenId
            }
            if (placementId != null && !runCatching { privacy.disallowPlacements() }.getOrDefault(false)) {
                data.updatePlacement(placementId) { it.copy(displayCount = it.displayCount + 1, lastDisplayedAt = now) }
                data.lastPlacementDisplayed = placementId
            }
            if (!properties.abTestId.isNullOrEmpty()) {
                val index = data.abTests.indexOfFirst { it.vendorId == properties.abTestId || it.internalId == properties.abTestId }
                if (index >= 0) {
                    data.abTests[index] = PLYABTestEntity.updateABTest(data.abTests[index], event, now)
                } else {
                    data.abTests.add(PLYABTestEntity.newAbTest(event, now))
                }
            }
        }
        save()
    }

    /** Counts a display of the campaign that a PRESENTATION_VIEWED [event] comes from, if any. */
    fun onCampaignDisplayed(event: PLYEvent, now: String) {
        val presentation = (event as? PLYEvent.PresentationViewed)?.presentation ?: return
        val campaignId = presentation.internalCampaignId ?: presentation.campaignId ?: return
        if (runCatching { privacy.disallowCampaigns() }.getOrDefault(false)) return
        val sessionNumber = runCatching { PLYManager.storageDependencies.getNumberOfAppSessions() }.getOrDefault(0)
        withData { data ->
            val index = data.campaigns.indexOfFirst { it.publicId == campaignId }
            val current = if (index >= 0) data.campaigns[index] else PLYCampaignEntity(campaignId)
            val updated = current.copy(
                displayCount = current.displayCount + 1,
                firstDisplayDate = current.firstDisplayDate ?: now,
                lastDisplayDate = now,
                lastSessionNumber = sessionNumber,
            )
            if (index >= 0) data.campaigns[index] = updated else data.campaigns.add(updated)
        }
        save()
    }

    /** Counts a dismissal of the screen and placement of a PRESENTATION_CLOSED [event]. */
    fun onPresentationClosed(event: PLYEvent, now: String) {
        val properties = event.properties
        val presentation = (event as? PLYEvent.PresentationClosed)?.presentation
        val screenId = presentation?.internalId ?: properties.displayedPresentation
        val placementId = presentation?.internalPlacementId ?: properties.placementId
        withData { data ->
            if (screenId != null && !runCatching { privacy.disallowScreens() }.getOrDefault(false)) {
                data.updateScreen(screenId) { it.copy(dismissCount = it.dismissCount + 1, lastDismissedAt = now) }
                data.lastPresentationDismissed = screenId
            }
            if (placementId != null && !runCatching { privacy.disallowPlacements() }.getOrDefault(false)) {
                data.updatePlacement(placementId) { it.copy(dismissCount = it.dismissCount + 1) }
            }
        }
        save()
    }

    /**
     * The built-in attributes drawn from the recorded screens, placements and campaigns, without
     * those [isDisabled] says privacy disables.
     */
    fun builtInAttributes(isDisabled: (BuiltInAttribute) -> Boolean): Map<String, Any?> = withData { data ->
        val map = linkedMapOf<String, Any?>()
        fun put(attribute: BuiltInAttribute.Consent, value: Any?) {
            if (!isDisabled(attribute)) map[attribute.key] = value
        }
        put(BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN, data.screens.associate { it.id to it.displayCount })
        put(BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN, data.screens.associate { it.id to it.dismissCount })
        put(BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT, data.screens.filter { it.lastDisplayedAt != null }.associate { it.id to it.lastDisplayedAt })
        put(BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT, data.placements.associate { it.id to it.displayCount })
        put(BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT, data.placements.associate { it.id to it.dismissCount })
        put(BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT, data.placements.filter { it.lastDisplayedAt != null }.associate { it.id to it.lastDisplayedAt })
        put(BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED, data.screens.sumOf { it.displayCount })
        put(BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED, data.screens.sumOf { it.dismissCount })
        put(BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED, data.lastPresentationDisplayed)
        put(BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT, data.screens.firstOrNull { it.id == data.lastPresentationDisplayed }?.lastDisplayedAt)
        put(BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED, data.lastPresentationDismissed)
        put(BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT, data.screens.firstOrNull { it.id == data.lastPresentationDismissed }?.lastDismissedAt)
        put(BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED, data.lastPresentationConverted)
        put(BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED, data.lastPlacementDisplayed)
        put(BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED, data.lastPlacementConverted)
        if (data.campaigns.isNotEmpty()) {
            put(BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED, data.campaigns.sumOf { it.displayCount })
            put(BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT, data.campaigns.mapNotNull { it.firstDisplayDate }.minOrNull())
            put(BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT, data.campaigns.mapNotNull { it.lastDisplayDate }.maxOrNull())
            put(BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER, data.campaigns.maxOf { it.lastSessionNumber })
        }
        map
    }

    private fun PLYUserData.updateScreen(id: String, change: (PLYScreenEntity) -> PLYScreenEntity) {
        val index = screens.indexOfFirst { it.id == id }
        if (index >= 0) screens[index] = change(screens[index]) else screens.add(change(PLYScreenEntity(id)))
    }

    private fun PLYUserData.updatePlacement(id: String, change: (PLYPlacementEntity) -> PLYPlacementEntity) {
        val index = placements.indexOfFirst { it.id == id }
        if (index >= 0) placements[index] = change(placements[index]) else placements.add(change(PLYPlacementEntity(id)))
    }

    private const val DEFAULT_MAX_OFFERINGS = 10
}
