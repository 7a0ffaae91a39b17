package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * Outcome carried by `PLYPresentationState.Dismissed`.
 */
public data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded? = null,
    val purchaseResult: PLYPurchaseResult? = null,
    val plan: PLYPlan? = null,
    val closeReason: PLYCloseReason? = null,
    val error: PLYError? = null,
)
