/*
 * Implements PrivacyGates by asking PLYManager's privacy manager on every call. Each gate
 * therefore reflects the manager's current answer, not a value captured when this object was
 * created. Five boolean checks cover identification, user attributes, screens, placements and
 * campaigns. The purposes set is read from a property.
 */
package io.fenteno.managers

import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.DataProcessingPurpose

internal object PLYManagerPrivacyGatesAdapter : PrivacyGates {
    override fun disallowIdentification(): Boolean {
        return PLYManager.privacyManager.disallowIdentification()
    }

    override fun disallowUserAttributes(): Boolean {
        return PLYManager.privacyManager.disallowUserAttributes()
    }

    override fun disallowScreens(): Boolean {
        return PLYManager.privacyManager.disallowScreens()
    }

    override fun disallowPlacements(): Boolean {
        return PLYManager.privacyManager.disallowPlacements()
    }

    override fun disallowCampaigns(): Boolean {
        return PLYManager.privacyManager.disallowCampaigns()
    }

    override fun getDataProcessingPurposes(): Set<DataProcessingPurpose> {
        return PLYManager.privacyManager.dataProcessingPurposes
    }
}
