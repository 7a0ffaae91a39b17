/*
 * Deprecated enum of three view types, holding only constants.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
@Deprecated(
    message = "Will be removed in a future version"
)
enum class PLYUIViewType{
    EVENT_PRESENTATION,
    PRESENTATION,
    FLOW,
}
