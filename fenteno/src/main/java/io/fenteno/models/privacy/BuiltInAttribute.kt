/*
 * Names the built-in attributes that privacy can restrict, each with its wire key.
 * PLYSessionStorage uses some of these keys directly as its SharedPreferences keys and as names in
 * its attribute map. Its clearForPrivacy deletes the stored keys of restricted attributes. A
 * restricted key that starts with expired_subscription_ also drops the stored expired-subscription
 * facts as a whole.
 */
package io.fenteno.models.privacy

/**
 * An attribute that the SDK computes by itself (sessions, screens, campaigns, subscriptions) and
 * sends as a built-in attribute. Each [DataProcessingPurpose] lists the ones it restricts
 * ([DataProcessingPurpose.restrictedAttributes]); a restricted attribute is neither stored nor sent.
 */
sealed interface BuiltInAttribute {

    /** The attribute's name on the wire. */
    val key: String

    /**
     * The built-in attributes subject to the user's consent.
     */
    enum class Consent(override val key: String) : BuiltInAttribute {
        CAMPAIGNS_FIRST_DISPLAYED_AT("campaigns_first_displayed_at"),
        CAMPAIGNS_LAST_DISPLAYED_AT("campaigns_last_displayed_at"),
        CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER("campaigns_last_display_session_number"),
        CONSECUTIVE_DAYS_OPENED("consecutive_days_opened"),
        /**
         * PLYSessionStorage reads and writes currentSessionAt under this key itself, so renaming
         * the string leaves values stored under the old key unread.
         */
        CURRENT_APP_SESSION_AT("current_app_session_at"),
        DISMISS_COUNT_BY_PLACEMENT("dismiss_count_by_placement"),
        DISMISS_COUNT_BY_SCREEN("dismiss_count_by_screen"),
        DISPLAY_COUNT_BY_PLACEMENT("display_count_by_placement"),
        DISPLAY_COUNT_BY_SCREEN("display_count_by_screen"),
        /**
         * The EXPIRED_SUBSCRIPTION_ keys must keep the expired_subscription_ prefix, because
         * clearForPrivacy matches it to delete the whole stored expired facts.
         */
        EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD("expired_subscription_cumulated_revenues_in_usd"),
        EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS("expired_subscription_duration_in_days"),
        EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS("expired_subscription_duration_in_weeks"),
        EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS("expired_subscription_duration_in_months"),
        EXPIRED_SUBSCRIPTION_EXPIRED_AT("expired_subscription_expired_at"),
        EXPIRED_SUBSCRIPTION_OFFER_TYPE("expired_subscription_offer_type"),
        EXPIRED_SUBSCRIPTION_PLAN("expired_subscription_plan"),
        EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER("expired_subscription_promotional_offer"),
        EXPIRED_SUBSCRIPTION_STARTED_AT("expired_subscription_started_at"),
        LAST_APP_SESSION_AT("last_app_session_at"),
        LAST_PLACEMENT_CONVERTED("last_placement_converted"),
        LAST_PLACEMENT_DISPLAYED("last_placement_displayed"),
        LAST_PRESENTATION_CONVERTED("last_presentation_converted"),
        LAST_PRESENTATION_DISMISSED("last_presentation_dismissed"),
        LAST_PRESENTATION_DISMISSED_AT("last_presentation_dismissed_at"),
        LAST_PRESENTATION_DISPLAYED("last_presentation_displayed"),
        LAST_PRESENTATION_DISPLAYED_AT("last_presentation_displayed_at"),
        NUMBER_OF_CAMPAIGNS_DISPLAYED("number_of_campaigns_displayed"),
        NUMBER_OF_PRESENTATION_DISMISSED("number_of_presentation_dismissed"),
        NUMBER_OF_PRESENTATIONS_DISPLAYED("number_of_presentations_displayed"),
        PLACEMENT_LAST_DISPLAYED_AT("placement_last_displayed_at"),
        SCREEN_LAST_DISPLAYED_AT("screen_last_displayed_at"),
        /**
         * PLYSessionStorage.toMap sets this to active plus expired cumulated revenues, e.g. 9.99
         * and 20.0 give 29.99. A missing side counts as 0, and with neither side the key is left
         * out.
         */
        USER_CUMULATED_REVENUES_IN_USD("user_cumulated_revenues_in_usd"),
    }
}
