/*
 * Applies a plan selection to the current presentation properties under the shared mutex; a null
 * planVendorId or null current does nothing.
 */
@file:JvmName("CurrentApplySelectedForPlanKt")

package io.fenteno.views.presentation

import io.fenteno.views.presentation.models.Component
import kotlinx.coroutines.sync.withLock

internal suspend fun applySelectedForPlan(planVendorId: String?, component: Component?, reset: Boolean) {
    planVendorId ?: return
    PLYPresentationViewController.mutex.withLock {
        PLYPresentationViewController.current?.applySelectedForPlan(component, planVendorId, reset)
    }
}
