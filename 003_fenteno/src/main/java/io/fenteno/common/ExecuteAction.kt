/*
 * Turns one presentation action into its effect and reports how it completed. Purchase and Restore
 * return the ActionCompletion produced by ActionsOrchestrator, and so does WebCheckout. Every
 * other branch finishes its call, then returns ActionCompletion.Immediate. Close and CloseAll act
 * on PLYPresentationViewController directly. The two open actions notify the controller before
 * ActionsOrchestrator opens the new screen.
 */
package io.fenteno.common

import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties

internal suspend fun executeAction(
    action: PLYPresentationAction,
    properties: PresentationProperties?,
): ActionCompletion {
    // With no else branch, each new action type needs its own branch here, or this when stops
    // compiling.
    return when (action) {
        is PLYPresentationAction.Purchase -> {
            // The properties are passed through so the purchase runs against the presentation that
            // raised it.
            ActionsOrchestrator.purchase(action.plan, action.offer, properties)
        }
        is PLYPresentationAction.Restore -> ActionsOrchestrator.restore(properties)
        is PLYPresentationAction.WebCheckout ->
            ActionsOrchestrator.openWebCheckout(
                action.url,
                action.clientReferenceId,
                action.queryParameterKey,
                action.webCheckoutProvider,
            )
        is PLYPresentationAction.Close -> {
            // The close reason is recorded as the outcome only when a controller is current, but
            // selfClose runs either way.
            if (PLYPresentationViewController.current != null) {
                val outcome = PLYPresentationOutcome(closeReason = action.closeReason)
                PLYPresentationViewController.updateOutcome(outcome)
            }
            // all = false closes this presentation only; the CloseAll branch below passes true.
            PLYPresentationViewController.selfClose(all = false)
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.CloseAll -> {
            if (PLYPresentationViewController.current != null) {
                val outcome = PLYPresentationOutcome(closeReason = action.closeReason)
                PLYPresentationViewController.updateOutcome(outcome)
            }
            PLYPresentationViewController.selfClose(all = true)
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.Login -> {
            ActionsOrchestrator.login()
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.Navigate -> {
            ActionsOrchestrator.navigate(action.title, action.url)
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.OpenPresentation -> {
            // The controller is told before the new presentation is opened, so it learns of the
            // switch before anything new is shown.
            PLYPresentationViewController.notifyOpenPresentation()
            ActionsOrchestrator.openPresentation(
                action.presentationId,
                action.flowTransition,
                properties,
            )
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.OpenPlacement -> {
            PLYPresentationViewController.notifyOpenPlacement()
            ActionsOrchestrator.openPlacement(
                action.placementId,
                action.flowTransition,
                properties,
            )
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.PromoCode -> {
            ActionsOrchestrator.openPromoCode()
            ActionCompletion.Immediate
        }
        is PLYPresentationAction.OpenFlowStep -> {
            // The conditional flag and transition go through unchanged; which step comes next is
            // left to openNextFlowStep.
            ActionsOrchestrator.openNextFlowStep(
                action.flowActionId,
                action.isConditionalFlowAction,
                action.flowTransition,
            )
            ActionCompletion.Immediate
        }
    }
}
