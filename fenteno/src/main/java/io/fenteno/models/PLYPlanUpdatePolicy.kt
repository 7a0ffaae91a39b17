package io.fenteno.models

/**
 * How the store replaces a running subscription by another plan. The configuration gives one
 * policy for an upgrade, one for a downgrade and one for a plan of the same level.
 */
enum class PLYPlanUpdatePolicy {
    /** The new plan starts at the next renewal. **/
    DEFERRED,

    /** The new plan starts now; the time left is not credited. **/
    IMMEDIATE_WITHOUT_PRORATION,

    /** The new plan starts now; the time left is credited on the new plan. **/
    IMMEDIATE_WITH_TIME_PRORATION
}
