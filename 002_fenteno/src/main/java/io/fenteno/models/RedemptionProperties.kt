/*
 * Builds the wire form of a redemption from a receipt, an optional purchase response and an
 * optional purchase context, and serializes the context through
 * RedemptionPurchaseContextSerializer under its JSON key.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable properties of a redemption: token, receipt, subscriptions,
 * purchase context and error code. Every field is optional.
 */
@Serializable
internal data class RedemptionProperties(
    @SerialName("token") val token: String? = null,
    @SerialName("receipt") val receipt: RedemptionReceipt? = null,
    @SerialName("subscriptions") val subscriptions: List<RedemptionSubscription>? = null,
    @SerialName("purchase_context")
    @Serializable(with = RedemptionPurchaseContextSerializer::class)
    val purchaseContext: PLYRedemptionPurchaseContext? = null,
    @SerialName("error_code") val errorCode: String? = null,
) : PLYRedemptionProperties {
    companion object {
        /**
         * Copies only the receipt's id and validation status, and turns each subscription into
         * five fields. If purchases or its subscriptions list is null, subscriptions stays null
         * rather than empty. Token and errorCode are always left null here.
         */
        internal fun from(
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?,
            context: PLYRedemptionPurchaseContext?,
        ) = RedemptionProperties(
            receipt = RedemptionReceipt(
                receipt.id,
                receipt.validationStatus,
            ),
            subscriptions = purchases?.subscriptions?.map { sub ->
                RedemptionSubscription(
                    sub.id,
                    sub.planId,
                    sub.storeType,
                    sub.subscriptionStatus,
                    sub.environment,
                )
            },
            purchaseContext = context,
        )
    }
}
