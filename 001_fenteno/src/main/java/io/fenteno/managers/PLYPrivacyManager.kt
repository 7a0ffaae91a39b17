/*
 * Keeps the set of data processing purposes that the SDK treats as disallowed, persists it to
 * shared preferences, and purges stored data when it changes. load restores the set from
 * preferences. setDataProcessingPurposes replaces the set from public purposes, saves it, then
 * removes optional user attributes, campaigns, integration attributes and session data tied to the
 * set. The disallow queries read a locked copy, so a purpose being present means its feature is
 * off.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserDataStorage

internal class PLYPrivacyManager(private val userDataStorage: PLYUserDataStorage) {
    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }

    /**
     * Also the lock monitor for load, setDataProcessingPurposes and the dataProcessingPurposes
     * getter.
     */
    internal var _dataProcessingPurposes: MutableSet<DataProcessingPurpose> = mutableSetOf()
        /// Do not use this variable directly, use `dataProcessingPurposes` instead
        /// This variable is here to store internal purposes that are included when we get from the public purposes
        /// Or when we need to set public purposes
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = synchronized(_dataProcessingPurposes) { _dataProcessingPurposes.toSet() }

    /**
     * Several internal purposes that map to the same public purpose collapse into one entry
     * through toSet.
     */
    val publicPurposes: Set<PLYDataProcessingPurpose>
        get() = _dataProcessingPurposes.map { it.toPLYDataProcessingPurpose() }.toSet()

    /**
     * Null when PLYManager has no context; because lazy caches its first result, a null here stays
     * null and every read and write of preferences is skipped.
     */
    internal val preferences by lazy {
        PLYManager.safeContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun load() {
        synchronized(_dataProcessingPurposes) {
            println("Loading data processing purposes from preferences")
            _dataProcessingPurposes.clear()
            // Names that fromName cannot resolve are dropped, and a missing key leaves the set
            // empty.
            preferences?.getStringSet(KEY_DATA_PURPOSES, emptySet())?.mapNotNull {
                DataProcessingPurpose.fromName(it)
            }?.let { purposes ->
                _dataProcessingPurposes.addAll(purposes)
            }
        }
    }

    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) {
            PLYLogger.internalLog("Setting data processing purposes: $purposes")
            _dataProcessingPurposes.clear()
            // One public purpose can expand to several internal purposes.
            _dataProcessingPurposes.addAll(purposes.flatMap { it.dataProcessingPurposes })
            // Without analytics consent, identified analytics is disallowed as well
            if (disallowAnalytics() && !disallowIdentification()) {
                _dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }
            saveInPreferences()
            // Purging runs only when something is disallowed; an empty set just overwrites the
            // saved value.
            if (dataProcessingPurposes.isNotEmpty()) {
                updateUserAttributes()
                updateBuiltInAttributes()
            }
        }
    }

    internal fun saveInPreferences() {
        // Stores enum names so load can resolve them again with fromName; apply writes
        // asynchronously.
        preferences?.edit()?.putStringSet(KEY_DATA_PURPOSES, _dataProcessingPurposes.map { it.name }.toSet())?.apply()
    }

    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean {
        // True when any stored purpose lists the attribute among its restricted attributes.
        return dataProcessingPurposes.flatMap { it.restrictedAttributes }.contains(attribute)
    }

    fun disallowUserAttributes(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    fun disallowCampaigns(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Campaigns)
    }

    fun disallowThirdPartyIntegrations(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.ThirdPartyIntegrations)
    }

    fun disallowIdentification(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.IdentifiedAnalytics)
    }

    fun disallowAnalytics(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics)
    }

    /**
     * Off if either Analytics or Personalization is disallowed; disallowPlacements uses the same
     * rule.
     */
    fun disallowScreens(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) || dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    fun disallowPlacements(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) || dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    internal fun updateUserAttributes() {
        if (disallowUserAttributes()) {
            // Only OPTIONAL attributes are removed; attributes with other legal bases survive a
            // Personalization opt-out.
            userDataStorage.userData.userAttributes.filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL }.forEach { userAttribute ->
                userDataStorage.removeUserAttribute(userAttribute.key)
            }
        }
    }

    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            userDataStorage.clearCampaigns()
        }
        if (disallowThirdPartyIntegrations()) {
            PLYIntegrationManager.attributes.clear()
        }
        // Runs on every call, passing the restricted attributes of all stored purposes, duplicates
        // included.
        PLYSessionManager.clearForPrivacy(dataProcessingPurposes.flatMap { it.restrictedAttributes })
    }
}
