package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

/**
 * State of a purchase
 */
@ExcludeGenerated
enum class PLYPurchaseState {
    /**
     * Declaration order fixes ordinals, so reordering changes existing values.
     */
    PURCHASED,
    PENDING,
    UNKNOWN
}
