/*
 * Models each data processing purpose as a singleton of a sealed class, and each singleton carries
 * a wire name and a fixed set of built-in consent attributes. DataProcessingPurposeSerializer
 * reads and writes the whole hierarchy as a bare string. fromName turns a loose string into a
 * purpose, falling back to a default. toPLYDataProcessingPurpose maps each purpose onto the
 * matching PLYDataProcessingPurpose value. The same string for a purpose appears in its name, its
 * @SerialName and the serializer's when branches, so renaming a purpose means editing all three
 * places.
 */
package io.fenteno.models.privacy

import io.fenteno.ext.PLYDataProcessingPurpose

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = DataProcessingPurposeSerializer::class)
sealed class DataProcessingPurpose {
    /**
     * Lower-case, hyphenated identifier that both fromName and toString use. It must stay unique
     * across the five subclasses, because fromName checks its branches in order and returns the
     * first match.
     */
    abstract val name: String
    /**
     * Built-in attributes listed for this purpose. Each subclass supplies a fixed set, and
     * IdentifiedAnalytics and ThirdPartyIntegrations supply an empty one.
     */
    abstract val restrictedAttributes: Set<BuiltInAttribute>

    /**
     * The when is an expression over a sealed type with no else branch, so adding a subclass stops
     * compilation until a mapping is added here.
     */
    fun toPLYDataProcessingPurpose(): PLYDataProcessingPurpose = when (this) {
        is Analytics -> PLYDataProcessingPurpose.Analytics
        is IdentifiedAnalytics -> PLYDataProcessingPurpose.IdentifiedAnalytics
        is Campaigns -> PLYDataProcessingPurpose.Campaigns
        is Personalization -> PLYDataProcessingPurpose.Personalization
        is ThirdPartyIntegrations -> PLYDataProcessingPurpose.ThirdPartyIntegrations
    }

    @SerialName("analytics")
    object Analytics : DataProcessingPurpose() {
        override val name: String = "analytics"
        /**
         * Typed as Set<BuiltInAttribute.Consent>, a narrower type the override allows. It holds 28
         * entries, the same ones in the same order as Personalization's set, but each object
         * builds its own set with setOf.
         */
        override val restrictedAttributes: Set<BuiltInAttribute.Consent> = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD
        )
    }

    @SerialName("identified-analytics")
    object IdentifiedAnalytics : DataProcessingPurpose() {
        override val name: String = "identified-analytics"
        override val restrictedAttributes: Set<BuiltInAttribute> = setOf()
    }

    @SerialName("campaigns")
    object Campaigns : DataProcessingPurpose() {
        override val name: String = "campaigns"
        /**
         * Lists only the four campaign display attributes, and none of them appears in the
         * Analytics or Personalization sets.
         */
        override val restrictedAttributes: Set<BuiltInAttribute> = setOf(
            BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
            BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED
        )
    }

    @SerialName("personalization")
    object Personalization : DataProcessingPurpose() {
        override val name: String = "personalization"
        /**
         * Holds the same 28 attributes as Analytics. The list is written out again rather than
         * shared, so a change to either list needs a matching change to the other to keep them
         * equal.
         */
        override val restrictedAttributes: Set<BuiltInAttribute.Consent> = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD
        )
    }

    /**
     * The serial name and name use the singular "integration" while the object name is plural, so
     * fromName("third-party-integrations") matches no branch and falls back to Analytics.
     */
    @SerialName("third-party-integration")
    object ThirdPartyIntegrations : DataProcessingPurpose() {
        override val name: String = "third-party-integration"
        override val restrictedAttributes: Set<BuiltInAttribute> = setOf()
    }

    /**
     * Returns the wire name, so string templates and log output print, for example, campaigns
     * instead of the default object description.
     */
    override fun toString(): String {
        return name
    }

    companion object {
        // Unknown names fall back to Analytics
        fun fromName(name: String): DataProcessingPurpose = when (name) {
            // Matching is exact and case-sensitive: fromName("campaigns") returns Campaigns, but
            // fromName("Campaigns") reaches the else branch and yields Analytics.
            Analytics.name -> Analytics
            IdentifiedAnalytics.name -> IdentifiedAnalytics
            Campaigns.name -> Campaigns
            Personalization.name -> Personalization
            ThirdPartyIntegrations.name -> ThirdPartyIntegrations
            else -> Analytics
        }
    }
}
