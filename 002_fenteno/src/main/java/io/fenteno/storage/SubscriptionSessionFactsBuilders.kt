package io.fenteno.storage

import io.fenteno.ext.DistributionType
import io.fenteno.models.PLYSubscriptionData

private fun List<PLYSubscriptionData>.onlySubscriptions(): List<PLYSubscriptionData> =
    filter {
        // Other distribution types are left out of both the facts and the revenue total.
        it.plan.type == DistributionType.RENEWING_SUBSCRIPTION ||
            it.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
    }

/**
 * Resolves PLYSubscriptionData into a [SubscriptionSessionFacts] bundle. The facts
 * are populated from the first subscription (or null) and the cumulative revenues
 * are summed across all subscriptions
 */
internal fun List<PLYSubscriptionData>.toActiveSessionFacts(): SubscriptionSessionFacts {
    val subs = onlySubscriptions()
    // First in list order. Nothing is sorted, so the caller's ordering decides which subscription
    // is described.
    val first = subs.firstOrNull()
    // Active facts carry the next renewal, with no cancellation date and all durations set to 0.
    val active = first?.let { s ->
        FirstSubscriptionFacts(
            s.plan.publicId,
            s.offerPublicId(),
            s.data.offerType?.name,
            s.data.subscriptionStatus?.name,
            s.data.originalPurchasedAt,
            s.data.nextRenewalAt,
            null,
            0,
            0,
            0,
        )
    }
    // Summed as Double, then narrowed to Float, e.g. 9.99 + 4.99 = 14.98. An empty list gives 0.
    val cumulative = subs.sumOf { it.data.cumulatedRevenuesInUSD.toDouble() }.toFloat()
    return SubscriptionSessionFacts(
        active,
        cumulative,
    )
}

/**
 * Resolves PLYSubscriptionData into a [SubscriptionSessionFacts] bundle. The facts
 * are populated from the first subscription (or null) including cancellation date
 * and duration fields, and the cumulative revenues are summed across all subscriptions
 */
internal fun List<PLYSubscriptionData>.toExpiredSessionFacts(): SubscriptionSessionFacts {
    val subs = onlySubscriptions()
    val first = subs.firstOrNull()
    // Expired facts drop nextRenewalAt and carry the cancellation date and durations instead.
    val last = first?.let { s ->
        FirstSubscriptionFacts(
            s.plan.publicId,
            s.offerPublicId(),
            s.data.offerType?.name,
            s.data.subscriptionStatus?.name,
            s.data.originalPurchasedAt,
            null,
            s.data.cancelledAt,
            s.data.subscriptionDurationInDays,
            s.data.subscriptionDurationInWeeks,
            s.data.subscriptionDurationInMonths,
        )
    }
    val cumulative = subs.sumOf { it.data.cumulatedRevenuesInUSD.toDouble() }.toFloat()
    return SubscriptionSessionFacts(
        last,
        cumulative,
    )
}

/**
 * Null when no promo offer's storeOfferId equals the subscription's offerIdentifier.
 */
private fun PLYSubscriptionData.offerPublicId(): String? =
    plan.promoOffers.firstOrNull { it.storeOfferId == data.offerIdentifier }?.publicId
