/*
 * Result of a purchase attempt, carried in a presentation outcome.
 */
package io.fenteno.ext.presentation

public enum class PLYPurchaseResult {
    PURCHASED,
    CANCELLED,
    RESTORED,
}
