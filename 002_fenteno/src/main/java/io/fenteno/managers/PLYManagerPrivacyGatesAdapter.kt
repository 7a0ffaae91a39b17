package io.fenteno.managers

import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Exposes the privacy gates of `PLYManager.privacyManager` as a [PrivacyGates]
 * implementation. [isAttributedDisabled] treats any failure of the underlying
 * manager as "disabled", so privacy-protective behaviour is preserved.
 */
internal object PLYManagerPrivacyGatesAdapter : PrivacyGates {
    /**
     * Each gate reads PLYManager.privacyManager on every call, so a replaced manager is picked up
     * without rebuilding this object.
     */
    override fun disallowIdentification(): Boolean =
        PLYManager.privacyManager.disallowIdentification()

    override fun disallowUserAttributes(): Boolean =
        PLYManager.privacyManager.disallowUserAttributes()

    override fun disallowScreens(): Boolean =
        PLYManager.privacyManager.disallowScreens()

    override fun disallowPlacements(): Boolean =
        PLYManager.privacyManager.disallowPlacements()

    override fun disallowCampaigns(): Boolean =
        PLYManager.privacyManager.disallowCampaigns()

    override val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = PLYManager.privacyManager.dataProcessingPurposes

    /**
     * Unlike the other gates, an exception thrown by this lookup does not propagate and is
     * reported as true.
     */
    override fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean =
        runCatching { PLYManager.privacyManager.isAttributedDisabled(attribute) }
            .getOrDefault(true)
}
