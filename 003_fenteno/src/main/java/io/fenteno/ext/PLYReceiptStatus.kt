/*
 * Plain enum of receipt states, with no logic of its own.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class PLYReceiptStatus {
    VERIFYING,
    TRANSMITTING,
    COMPLETED,
    FAILED,
    PENDING
}
