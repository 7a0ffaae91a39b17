package io.fenteno.models

import io.fenteno.ext.PLYPurchaseState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Represents a purchase receipt containing the information of an in-app purchase transaction.
 *
 * This data class holds purchase details including product identification,
 * pricing information, transaction state and analytics metadata.
 *
 * @property productId The unique identifier of the purchased product
 * @property basePlanId The identifier of the base plan
 * @property storeOfferId The store offer identifier if purchased through a specific offer
 * @property purchaseToken The purchase token of the transaction
 * @property purchaseState The current state of the purchase
 * @property allowTransfer Whether this purchase can be transferred
 * @property pricingInfo Detailed pricing information
 * @property subscriptionId The subscription identifier
 * @property isSandbox Whether this was a test purchase in a sandbox environment
 * @property contentId The content identifier associated with this purchase
 * @property presentationId The presentation identifier where the purchase was initiated
 * @property placementId The placement identifier where the presentation was shown
 * @property audienceId The audience identifier
 * @property amazonUserId The Amazon user identifier (for Amazon Appstore purchases)
 * @property amazonUserCountry The Amazon user's country (for Amazon Appstore purchases)
 * @property productsCatalog Extra products catalog entries
 * @property abTestId The A/B test identifier
 * @property abTestVariantId The A/B test variant identifier
 * @property campaignId The campaign identifier
 * @property flowId The flow identifier
 * @property stepId The step identifier within a flow
 * @property shouldConsume Whether the purchase should be consumed; not serialized
 *
 * @see PricingInfo for detailed pricing information
 */
@Serializable
data class PLYPurchaseReceipt(
    @SerialName("product_id")
    val productId: String,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
    @SerialName("purchase_token")
    val purchaseToken: String,
    @SerialName("purchase_state")
    val purchaseState: PLYPurchaseState = PLYPurchaseState.PURCHASED,
    @SerialName("allow_transfer")
    val allowTransfer: Boolean = false,
    @SerialName("pricing_info")
    val pricingInfo: PricingInfo? = null,
    @SerialName("subscription_id")
    val subscriptionId: String? = null,
    @SerialName("is_sandbox")
    val isSandbox: Boolean = false,
    @SerialName("content_id")
    val contentId: String? = null,
    @SerialName("presentation_id")
    val presentationId: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,

    // Amazon properties
    @SerialName("amazon_user_id")
    val amazonUserId: String? = null,
    @SerialName("amazon_user_country")
    val amazonUserCountry: String? = null,

    @SerialName("products_catalog")
    val productsCatalog: List<ProductCatalog>? = null,

    // AB Test
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,

    // Campaigns
    @SerialName("campaign_id")
    val campaignId: String? = null,

    // Flows
    @SerialName("flow_id")
    val flowId: String? = null,
    @SerialName("step_id")
    val stepId: String? = null,

    // Not serialized
    @Transient
    val shouldConsume: Boolean = false
)
