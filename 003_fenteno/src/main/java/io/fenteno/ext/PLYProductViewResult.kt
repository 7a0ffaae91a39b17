/*
 * Deprecated three-value result enum; the ReplaceWith lets the IDE rewrite usages to
 * PLYPurchaseResult, including the import.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@Deprecated(
    message = "Use PLYPurchaseResult from PLYPresentationOutcome instead.",
    replaceWith = ReplaceWith("PLYPurchaseResult", "io.fenteno.ext.presentation.PLYPurchaseResult")
)
@ExcludeGenerated
enum class PLYProductViewResult {
    PURCHASED,
    CANCELLED,
    RESTORED
}
