/*
 * Syncs the controller's selected plan, presentation and options with the carousel page the
 * indicator is currently showing. The child at the indicator's index is stored as selectedChild,
 * and then its tileSelectedActions are replayed by type, skipping any action that lacks its id.
 * Only when that list is null or empty does it fall back to the first presentation and plan ids
 * found among the child's ordinary actions.
 */
package io.fenteno.views.presentation.containers

import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Carousel

internal suspend fun CarouselView.applySelectionOfChild(component: Carousel) {
    // getOrNull gives null when the index is out of range, such as item 3 of three components, so
    // selectedChild is cleared and the fallback passes null ids.
    val child = component.components().getOrNull(pagerIndicator.currentItem)
    selectedChild = child
    val tileSelectedActions = child?.tileSelectedActions
    if (child != null && tileSelectedActions != null) {
        tileSelectedActions.forEach { action ->
            when (action.type) {
                ActionType.select_plan -> {
                    action.planVendorId?.also { planVendorId ->
                        PLYPresentationViewController.applySelectedForPlan(
                            child, planVendorId)
                    }
                }
                ActionType.select_presentation -> {
                    action.presentationVendorId?.also { presentationVendorId ->
                        PLYPresentationViewController.applySelectedForPresentation(
                            child, presentationVendorId)
                    }
                }
                ActionType.select_options -> {
                    action.select?.also { select ->
                        PLYPresentationViewController.applySelectedForOptions(
                            select.id, select.options, properties = properties())
                    }
                }
                else -> Unit
            }
        }
    }

    // Only take from child component if not explicitly set by tileSelectedActions
    if (tileSelectedActions.isNullOrEmpty()) {
        // firstNotNullOfOrNull takes the first action that carries an id, so actions [no id, A, B]
        // select A.
        val presentationVendorId =
            child?.actions()?.firstNotNullOfOrNull { action -> action.presentationVendorId }
        PLYPresentationViewController.applySelectedForPresentation(
            child, presentationVendorId)
        val planVendorId = child?.actions()?.firstNotNullOfOrNull { action -> action.planVendorId }
        PLYPresentationViewController.applySelectedForPlan(child, planVendorId)
    }
}
