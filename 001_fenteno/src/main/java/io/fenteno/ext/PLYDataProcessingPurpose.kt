package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Each purpose carries the set of underlying DataProcessingPurpose values it covers.
 * AllNonEssentials is the only one covering several. The empty default is not used by any purpose
 * shown here.
 */
sealed class PLYDataProcessingPurpose(internal val dataProcessingPurposes: Set<DataProcessingPurpose> = emptySet()) {

    /**
     * All non essentials purposes
     *
     * Groups identified analytics, campaigns, personalization, third party integrations and analytics.
     */
    object AllNonEssentials : PLYDataProcessingPurpose(setOf(
        DataProcessingPurpose.IdentifiedAnalytics,
        DataProcessingPurpose.Campaigns,
        DataProcessingPurpose.Personalization,
        DataProcessingPurpose.ThirdPartyIntegrations,
        DataProcessingPurpose.Analytics
    ))

    /**
     * Analytics purpose
     *
     * This purpose is used to allow data processing for analytics.
     */
    object Analytics :  PLYDataProcessingPurpose(setOf(DataProcessingPurpose.Analytics))

    /**
     * Campaigns purpose
     *
     * This purpose is used to allow data processing for campaigns.
     */
    object Campaigns :  PLYDataProcessingPurpose(setOf(DataProcessingPurpose.Campaigns))

    /**
     * Identified analytics purpose
     *
     * This purpose is used to allow data processing for identified analytics.
     */
    object IdentifiedAnalytics :  PLYDataProcessingPurpose(setOf(DataProcessingPurpose.IdentifiedAnalytics))

    /**
     * Personalization purpose
     *
     * This purpose is used to allow data processing for personalization.
     */
    object Personalization :  PLYDataProcessingPurpose(setOf(DataProcessingPurpose.Personalization))

    /**
     * Third party integrations purpose
     *
     * This purpose is used to allow data processing for third party integrations.
     */
    object ThirdPartyIntegrations :  PLYDataProcessingPurpose(setOf(DataProcessingPurpose.ThirdPartyIntegrations))

    /**
     * Prints the object's name, e.g. "Analytics". If simpleName is null, as for an anonymous
     * class, it falls back to the default form.
     */
    override fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }
}
