package io.fenteno.models

/**
 * What a successful web redemption gave the user.
 *
 * @property subscription the redeemed subscription, null when the answer named none.
 */
data class PLYWebRedemptionContext(
    val subscription: PLYSubscriptionData?
)
