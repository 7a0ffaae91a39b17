/*
 * Kinds of product distribution plus UNKNOWN; the constants carry no value.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class DistributionType() {
    CONSUMABLE,
    NON_CONSUMABLE,
    RENEWING_SUBSCRIPTION,
    NON_RENEWING_SUBSCRIPTION,
    UNKNOWN
}
