package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

/**
 * Declaration order fixes ordinals, so new statuses are best appended.
 */
@ExcludeGenerated
enum class PLYPresentationFetchingStatus {
    /**
     * Resolved from Fenteno dashboard. This is the standard behavior.
     */
    STANDARD,

    /**
     * Resolved from a fallback presentation.
     */
    FALLBACK,

    /**
     * The presentation should not be shown.
     */
    DEACTIVATED
}
