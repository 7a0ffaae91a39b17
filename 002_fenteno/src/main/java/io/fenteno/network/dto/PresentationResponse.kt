/*
 * Models the JSON body of a presentation for kotlinx.serialization, holding its layout trees,
 * colors, plans, targeting identifiers, flow and assets to prefetch. It has no logic of its own.
 * Decoding fills each property from the key named in its @SerialName, or from the property name
 * itself where there is no annotation, as with id, language, plans and flow. Several values come
 * in pairs, such as a single color string beside a Colors object, and a root component beside a
 * landscape root component. Choosing between the two in each pair is left to the code that reads
 * the decoded object.
 */
package io.fenteno.network.dto

import io.fenteno.ext.PLYConnection
import io.fenteno.views.presentation.models.Colors
import io.fenteno.views.presentation.models.Component
import io.fenteno.models.Flow
import io.fenteno.models.HeaderButton
import io.fenteno.models.PLYAsset
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.models.Select
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property is nullable and defaults to null, so a response that lacks any of these keys
 * still decodes, and the missing field reads as null. Callers must therefore check each value for
 * null before use. The metadata field is kept as a generic JsonObject tree rather than a typed
 * model. Because this is a data class, equality compares all listed properties, including the
 * nested lists and that metadata tree.
 */
@Serializable
internal data class PresentationResponse(
    val id: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("background_color")
    val backgroundColor: String? = null,
    @SerialName("background_colors")
    val backgroundColors: Colors? = null,
    @SerialName("close_button_color")
    val closeButtonColor: String? = null,
    @SerialName("close_button_colors")
    val closeButtonColors: Colors? = null,
    @SerialName("default_plan_vendor_id")
    val defaultPlanVendorId: String? = null,
    @SerialName("default_presentation_vendor_id")
    val defaultPresentationVendorId: String? = null,
    @SerialName("is_close_button_visible")
    val isCloseButtonVisible: Boolean? = null,
    val language: String? = null,
    @SerialName("root_component")
    val root: Component? = null,
    @SerialName("root_component_landscape")
    val rootLandscape: Component? = null,
    val preview: Boolean? = null,
    @SerialName("preview_info")
    val previewInfo: PreviewInfo? = null,
    val version: Int? = null,
    val height: Int? = null,
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("campaign_vendor_id")
    val campaignVendorId: String? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("ab_test_variant_vendor_id")
    val abTestVariantVendorId: String? = null,
    @SerialName("ab_test_vendor_id")
    val abTestVendorId: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("placement_vendor_id")
    val placementVendorId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("audience_vendor_id")
    val audienceVendorId: String? = null,
    @SerialName("is_fallback")
    val isFallback: Boolean? = null,
    @SerialName("has_paywall")
    val hasPaywall: Boolean? = null,
    @SerialName("is_client")
    val isClient: Boolean? = null,
    @SerialName("content_id")
    val contentId: String? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val metadata: JsonObject? = null,
    @SerialName("header_button")
    val headerButton: HeaderButton? = null,
    @SerialName("back_button")
    val backButton: HeaderButton? = null,
    @SerialName("is_markdown_enabled")
    val isMarkdownEnabled: Boolean? = null,
	val selects: List<Select>? = null,
	val flow: Flow? = null,
	@SerialName("display_mode")
	val displayMode: PLYTransition? = null,

    val connections: List<PLYConnection>? = null,

    @SerialName("assets_to_prefetch")
    val assetsToPrefetch: List<PLYAsset>? = null
)
