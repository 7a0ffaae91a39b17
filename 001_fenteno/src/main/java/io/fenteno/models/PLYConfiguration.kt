/*
 * Holds the configuration record that kotlinx.serialization maps to and from snake_case keys,
 * giving each property a default that fills in when its key is missing from the input.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYConfiguration(
    @SerialName("receipt_status_polling_frequency")
    val receiptStatusPollingFrequency: Int = 1,
    @SerialName("receipt_validation_timeout")
    val receiptValidationTimeout: Long = 5L,
    @SerialName("policy_downgrade")
    val policyDowngrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.DEFERRED,
    @SerialName("policy_eqgrade")
    val policyEqgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITHOUT_PRORATION,
    @SerialName("policy_upgrade")
    val policyUpgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION,
    @SerialName("powered_by_fenteno_displayed")
    val displayPoweredByFenteno: Boolean = true,
    @SerialName("promo_codes_enabled")
    val promoCodesEnabled: Boolean = true,
    @SerialName("tracked_events")
    val trackedEvents: List<String> = emptyList(),
    @SerialName("high_priority_events")
    val highPriorityEvents: List<String> = emptyList(),
    @SerialName("request_limitation_threshold")
    val requestLimitationThreshold: Double = 1.5,
    @SerialName("auto_import")
    val autoImport: Boolean = false,
    @SerialName("auto_import_retry_count_threshold")
    val autoImportRetryCount: Int = 3,
    @SerialName("auto_import_retry_time_threshold_in_seconds")
    val autoImportRetryTimeThreshold: Long = 86400,
    @SerialName("regionalised_languages")
    val regionalLanguages: List<String> = emptyList(),
    @SerialName("user_subscriptions_cache_ttl")
    val userSubscriptionsCacheTTL: Long = 172800,
    @SerialName("user_subscription_auto_fetch_activated")
    val userSubscriptionAutoFetchActivated: Boolean = true,
    @SerialName("events_batch_min_interval_in_seconds")
    val eventsBatchMinInterval: Long = 60,
    @SerialName("events_batch_max_interval_in_seconds")
    val eventsBatchMaxInterval: Long = 300,
    @SerialName("events_batch_max_size")
    val eventsBatchMaxSize: Int = 10,
    @SerialName("max_number_of_offering")
    val offeringMaxNumber: Int = 10,
    @SerialName("fonts")
    val fonts: List<PLYFont> = emptyList(),
    @SerialName("events_time_drift_tolerance_in_minutes")
    val eventsTimeDriftTolerance: Long? = null,
    @SerialName("triggers")
    val triggers: List<PLYTrigger> = emptyList(),
    @SerialName("campaigns")
    val campaigns: List<PLYCampaign> = emptyList(),
    @SerialName("user_attributes_tracked_events")
    val userAttributesTrackedEvents: List<String> = emptyList(),
    @SerialName("assets_to_prefetch")
    val assetsToPrefetch: List<PLYAsset> = emptyList(),
    @SerialName("web_checkout_receipt_status_polling_frequency")
    val webCheckoutReceiptStatusPollingFrequency: Int = 5,
    @SerialName("web_checkout_receipt_validation_timeout")
    val webCheckoutReceiptValidationTimeout: Long = 100,
    @SerialName("presentation_debug_feature_enabled")
    val presentationDebugFeatureEnabled: Boolean = false
)
