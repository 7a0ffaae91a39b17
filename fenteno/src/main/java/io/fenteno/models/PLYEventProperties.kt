package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The properties of an event as the tracking host receives them (the `properties` object of an
 * `EventDto`). Every event carries the SDK version, its name and its creation date; the other
 * fields are filled by the events they concern and left out of the JSON when null.
 */
@Serializable
data class PLYEventProperties(
    @SerialName("sdk_version")
    val sdkVersion: String = "",
    @SerialName("event_name")
    val eventName: String,
    @SerialName("event_created_at_ms")
    val eventCreatedAtMs: Long = System.currentTimeMillis(),
    @SerialName("event_created_at")
    val eventCreatedAt: String = "",
    @SerialName("displayed_presentation")
    val displayedPresentation: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("anonymous_user_id")
    val anonymousUserId: String? = null,
    @SerialName("purchasable_plans")
    val purchasablePlans: List<PLYEventPropertyPlan>? = null,
    @SerialName("deeplink_identifier")
    val deeplinkIdentifier: String? = null,
    @SerialName("source_identifier")
    val sourceIdentifier: String? = null,
    @SerialName("selected_plan")
    val selectedPlan: String? = null,
    @SerialName("previous_selected_plan")
    val previousSelectedPlan: String? = null,
    @SerialName("selected_presentation")
    val selectedPresentation: String? = null,
    @SerialName("previous_selected_presentation")
    val previousSelectedPresentation: String? = null,
    @SerialName("link_identifier")
    val linkIdentifier: String? = null,
    @SerialName("carousels")
    val carousels: List<PLYEventPropertyCarousel>? = null,
    @SerialName("language")
    val language: String? = null,
    @SerialName("device")
    val device: String? = null,
    @SerialName("os_version")
    val osVersion: String = "",
    @SerialName("type")
    val type: String? = null,
    @SerialName("error_message")
    val errorMessage: String? = null,
    @SerialName("cancellation_reason_id")
    val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason")
    val cancellationReason: String? = null,
    @SerialName("plan")
    val plan: String? = null,
    @SerialName("selected_product")
    val selectedProduct: String? = null,
    @SerialName("plan_change_type")
    val planChangeType: String? = null,
    @SerialName("running_subscriptions")
    val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    @SerialName("content_id")
    val contentId: String? = null,
    @SerialName("session_duration")
    val sessionDuration: Long? = null,
    @SerialName("session_count")
    val sessionCount: Int? = null,
    @SerialName("app_installed_at")
    val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms")
    val appInstalledAtMs: Long? = null,
    @SerialName("screen_duration")
    val screenDuration: Long? = null,
    @SerialName("screen_displayed_at")
    val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms")
    val screenDisplayedAtMs: Long? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("paywall_request_duration_in_ms")
    val paywallRequestDurationInMs: Long? = null,
)
