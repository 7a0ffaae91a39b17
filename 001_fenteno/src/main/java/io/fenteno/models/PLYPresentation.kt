/*
 * Holds one presentation's settings, its nested component tree and its A/B test, placement and
 * audience identifiers as a data class that kotlinx.serialization decodes from snake_case keys.
 */
package io.fenteno.models

import io.fenteno.views.template.models.Component
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when its key is missing. Every other property falls
 * back to null when its key is absent, and callers must treat null as unset: for example, a
 * payload without root_component leaves root null.
 */
@Serializable
data class PLYPresentation(
    val id: String,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("background_color")
    val backgroundColor: String? = null,
    @SerialName("close_button_color")
    val closeButtonColor: String? = null,
    @SerialName("default_plan_vendor_id")
    val defaultPlanVendorId: String? = null,
    @SerialName("default_presentation_vendor_id")
    val defaultPresentationVendorId: String? = null,
    @SerialName("is_close_button_visible")
    val isCloseButtonVisible: Boolean? = null,
    @SerialName("language")
    val language: String? = null,
    @SerialName("root_component")
    val root: Component? = null,
    @SerialName("preview")
    val preview: Boolean? = null,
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
)
