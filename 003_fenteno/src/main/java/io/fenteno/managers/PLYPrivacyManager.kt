package io.fenteno.managers

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.toPLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserDataStorage

/**
 *
 *
 * Class used to manage the user's Data Processing Purposes.
 *
 * Each purpose is paired with a set of restricted attributes,
 * as well as built-in behaviors like campaigns, user attributes, or third party integrations.
 *
 */
class PLYPrivacyManager(
    private val userDataStorage: PLYUserDataStorage,
) {
    /**
     * Holds the disallowed purposes. load and setDataProcessingPurposes lock on this object, so
     * reassigning the var would change the lock.
     */
    internal var _dataProcessingPurposes = mutableSetOf<DataProcessingPurpose>()

    // Lazy and nullable to be built only if a context is available
    internal val preferences: SharedPreferences? by lazy {
        // by lazy also caches a null result, so if no context exists on first access, nothing is
        // saved or loaded for this instance's lifetime.
        PLYManager.safeContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * @hidden
     */
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = synchronized(_dataProcessingPurposes) { _dataProcessingPurposes.toSet() } // Immutable copy

    /**
     * Get data processing purposes
     * @return data processing purposes
     */
    val publicPurposes: Set<PLYDataProcessingPurpose>
        get() = _dataProcessingPurposes.map { it.toPLYDataProcessingPurpose() }.toSet()

    /**
     * @hidden
     */
    fun load() {
        // This is the same lock as setDataProcessingPurposes, so a load never interleaves with a
        // set.
        synchronized(_dataProcessingPurposes) { // Synchronize access to shared data
            println("Loading data processing purposes from preferences")
            // Clearing first means the set ends up empty, rather than stale, when preferences are
            // null.
            _dataProcessingPurposes.clear()
            // Names that fromName cannot match are dropped; a missing key yields an empty set.
            preferences?.getStringSet(KEY_DATA_PURPOSES, setOf())?.let { processingPurposes ->
                _dataProcessingPurposes.addAll(
                    processingPurposes.mapNotNull { DataProcessingPurpose.fromName(it) }
                )
            }
        }
    }

    /**
     * Set data processing purposes for the user
     * @param purposes data processing purposes
     */
    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) { // Synchronize access to shared data
            PLYLogger.internalLog("Setting data processing purposes: $purposes")
            _dataProcessingPurposes.clear()
            _dataProcessingPurposes.addAll(
                purposes.flatMap { it.dataProcessingPurposes }
            )
            // This check runs on the newly filled set, so {Analytics} becomes {Analytics,
            // IdentifiedAnalytics}.
            if (disallowAnalytics() && !disallowIdentification()) {
                // Special case: if analytics are disallowed, identified analytics are disallowed as well
                _dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }

            // Always save to preferences before updating internal states
            saveInPreferences()

            // Update the internal states only if some purposes are set
            if (dataProcessingPurposes.isNotEmpty()) {
                // These steps only remove data, so passing fewer purposes later never restores
                // what was already cleared.
                updateUserAttributes()
                updateBuiltInAttributes()
            }
        }
    }

    /**
     * @hidden
     */
    internal fun saveInPreferences() {
        // Stores enum names, which load maps back through fromName; apply() writes to disk
        // asynchronously.
        preferences?.let { preferences ->
            preferences
                .edit()
                .putStringSet(KEY_DATA_PURPOSES, _dataProcessingPurposes.map { it.name }.toSet())
                .apply()
        }
    }

    /**
     * @hidden
     */
    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean {
        // The union of restricted attributes over all disallowed purposes; one purpose listing the
        // attribute is enough to disable it.
        return dataProcessingPurposes
            .flatMap { it.restrictedAttributes }
            .contains(attribute)
    }

    /**
     * @hidden
     */
    fun disallowUserAttributes(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    /**
     * @hidden
     */
    fun disallowCampaigns(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Campaigns)
    }

    /**
     * @hidden
     */
    fun disallowThirdPartyIntegrations(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.ThirdPartyIntegrations)
    }

    /**
     * @hidden
     */
    fun disallowIdentification(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.IdentifiedAnalytics)
    }

    /**
     * @hidden
     */
    fun disallowAnalytics(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics)
    }

    /**
     * @hidden
     */
    fun disallowScreens(): Boolean {
        // Screens and placements follow the same rule: either Analytics or Personalization
        // disables them.
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    /**
     * @hidden
     */
    fun disallowPlacements(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    /**
     * Remove non-essential user attribute
     */
    internal fun updateUserAttributes() {
        if (disallowUserAttributes()) {
            // Only OPTIONAL attributes are removed; filter builds a new list before removal
            // starts.
            userDataStorage.getUserData().userAttributes
                .filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL }
                .forEach { userDataStorage.removeUserAttribute(it.key) }
        }
    }

    /**
     * Remove built in attributes that are not essential for the service
     */
    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            // Clear campaigns
            userDataStorage.clearCampaigns()
        }

        if (disallowThirdPartyIntegrations()) {
            // Clear third party integrations attributes
            PLYIntegrationManager.attributes.clear()
        }

        // Clear user session data that contains potential identifiable key-values
        PLYSessionManager.clearForPrivacy(dataProcessingPurposes.flatMap { it.restrictedAttributes })
    }

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        /**
         * This is the persisted key; renaming it leaves purposes that were already saved unread.
         */
        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }
}
