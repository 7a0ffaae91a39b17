package io.fenteno.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the session built-in attributes tell about one subscription (the first active one, or the
 * last expired one): see `toActiveSessionFacts` / `toExpiredSessionFacts`.
 */
@Serializable
internal data class FirstSubscriptionFacts(
    @SerialName("plan") val planPublicId: String?,
    @SerialName("promotional_offer") val offerPublicId: String?,
    @SerialName("offer_type") val offerType: String?,
    @SerialName("status") val subscriptionStatus: String?,
    @SerialName("started_at") val startedAt: String?,
    @SerialName("next_renewal_at") val nextRenewalAt: String?,
    @SerialName("expired_at") val expiredAt: String?,
    @SerialName("duration_in_days") val durationInDays: Int,
    @SerialName("duration_in_weeks") val durationInWeeks: Int,
    @SerialName("duration_in_months") val durationInMonths: Int,
)

/**
 * The facts of a set of subscriptions (active or expired) kept by [PLYSessionStorage]: the one
 * subscription described, if any, and the revenues summed over all of them.
 */
@Serializable
internal data class SubscriptionSessionFacts(
    @SerialName("subscription") val subscription: FirstSubscriptionFacts?,
    @SerialName("cumulated_revenues_in_usd") val cumulatedRevenuesInUSD: Float,
)
