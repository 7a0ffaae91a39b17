package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

/**
 * Only DEACTIVATED, REVOKED, PAUSED and UNPAID count as expired. ON_HOLD, IN_GRACE_PERIOD and
 * AUTO_RENEWING_CANCELED report isExpired as false, matching their documented retained access. A
 * new constant counts as not expired unless it is added to isExpired.
 */
@ExcludeGenerated
enum class PLYSubscriptionStatus {
    /**
     * The subscription is active and the user is recognized as a subscriber.
     * All relevant information can be retrieved through [PLYUserSubscriptions].
     */
    AUTO_RENEWING,

    /**
     * The subscription is currently on hold, meaning payment has failed
     * by the store or Fenteno.
     *
     * The user is still recognized as a subscriber during this phase.
     */
    ON_HOLD,

    /**
     * The subscription is in a grace period,
     * where the user is still able to access content but payment has not yet been successfully processed.
     *
     * The user remains recognized as a subscriber in this state.
     */
    IN_GRACE_PERIOD,

    /**
     * The subscription is set to not auto-renew and will expire at the end of the current period.
     * The user retains access to subscription content until the expiration date, after which they
     * will lose access.
     */
    AUTO_RENEWING_CANCELED,

    /**
     * The subscription has expired, meaning the user's access to the subscribed content is revoked.
     * Additionally, it has not been renewed.
     *
     * All subscription information can still be accessed through [PLYUserSubscriptions].
     */
    DEACTIVATED,

    /**
     * The subscription was revoked, usually due to a chargeback or refund issued by Google Play or
     * the developer.
     *
     * This results in the loss of access to the subscribed content.
     */
    REVOKED,

    /**
     * The subscription has been paused and is temporarily inactive.
     *
     * The user will lose access to the subscription content during this period.
     */
    PAUSED,

    /**
     * The subscription is unpaid.
     */
    UNPAID;

    /**
     * Whether the [PLYUserSubscriptions] that has this status is expired.
     * A subscription is considered expired if it is either [DEACTIVATED], [REVOKED], [PAUSED] or [UNPAID].
     */
    val isExpired: Boolean
        get() = this == DEACTIVATED || this == REVOKED || this == PAUSED || this == UNPAID

}
