package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import io.fenteno.storage.internal.StorageJson

/**
 * What `user_data.json` holds: the user attributes and what the SDK recorded of the screens,
 * placements, campaigns and A/B tests shown to the user.
 */
@Serializable
internal data class PLYUserData(
    @SerialName("user_attributes") val userAttributes: MutableList<PLYUserAttribute> = mutableListOf(),
    @SerialName("screens") val screens: MutableList<PLYScreenEntity> = mutableListOf(),
    @SerialName("placements") val placements: MutableList<PLYPlacementEntity> = mutableListOf(),
    @SerialName("campaigns") val campaigns: MutableList<PLYCampaignEntity> = mutableListOf(),
    @SerialName("ab_tests") val abTests: MutableList<PLYABTestEntity> = mutableListOf(),
    @SerialName("offerings") val offerings: MutableList<PLYInternalDynamicOffering> = mutableListOf(),
    @SerialName("last_presentation_displayed") var lastPresentationDisplayed: String? = null,
    @SerialName("last_placement_displayed") var lastPlacementDisplayed: String? = null,
    @SerialName("last_presentation_dismissed") var lastPresentationDismissed: String? = null,
    @SerialName("last_presentation_converted") var lastPresentationConverted: String? = null,
    @SerialName("last_placement_converted") var lastPlacementConverted: String? = null,
)

/**
 * One user attribute as stored: its [value] as JSON with its [type], the legal basis it is processed
 * under and who set it.
 */
@Serializable
internal data class PLYUserAttribute(
    @SerialName("key") val key: String,
    @SerialName("type") val type: PLYUserAttributeType,
    @SerialName("value") val value: JsonElement,
    @SerialName("processing_legal_basis") val processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
    @SerialName("source") val source: PLYUserAttributeSource = PLYUserAttributeSource.APP,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /** The typed value; null when the stored JSON doesn't match [type]. */
    fun typedValue(): PLYUserAttributeValue? = PLYUserAttributeValue.fromJson(type, value)
}

/** What was recorded of one screen (presentation), by its internal id. */
@Serializable
internal data class PLYScreenEntity(
    @SerialName("id") val id: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("dismiss_count") val dismissCount: Int = 0,
    @SerialName("last_displayed_at") val lastDisplayedAt: String? = null,
    @SerialName("last_dismissed_at") val lastDismissedAt: String? = null,
    @SerialName("converted_at") val convertedAt: String? = null,
)

/** What was recorded of one placement, by its internal id. */
@Serializable
internal data class PLYPlacementEntity(
    @SerialName("id") val id: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("dismiss_count") val dismissCount: Int = 0,
    @SerialName("last_displayed_at") val lastDisplayedAt: String? = null,
    @SerialName("converted_at") val convertedAt: String? = null,
)

/**
 * What was recorded of one campaign, by its public id: how often and when it was shown, and in
 * which app session last (for the campaign caps of `PLYCampaignManager`).
 */
@Serializable
internal data class PLYCampaignEntity(
    @SerialName("public_id") val publicId: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("first_display_date") val firstDisplayDate: String? = null,
    @SerialName("last_display_date") val lastDisplayDate: String? = null,
    @SerialName("last_session_number") val lastSessionNumber: Int = 0,
)

/**
 * An offering the SDK sends in the `X-OFFERING` header: the plan (and offer) shown for an offering
 * id, by public ids.
 */
@Serializable
internal data class PLYInternalDynamicOffering(
    @SerialName("offering_id") val offeringId: String,
    @SerialName("plan_id") val planId: String,
    @SerialName("offer_id") val offerId: String? = null,
)

/**
 * The offerings as a JSON array on one line, e.g. `[{"offering_id":"o","plan_id":"p"}]`, for a
 * request header.
 */
internal fun List<PLYInternalDynamicOffering>.toMinifiedJson(): String =
    StorageJson.json.encodeToString(ListSerializer(PLYInternalDynamicOffering.serializer()), this)
