/*
 * Applies a presentation selection to the current properties while holding the shared mutex,
 * passing the component and reset flag through.
 */
@file:JvmName("CurrentApplySelectedForPresentationKt")

package io.fenteno.views.presentation

import io.fenteno.views.presentation.models.Component
import kotlinx.coroutines.sync.withLock

internal suspend fun applySelectedForPresentation(presentationVendorId: String?, component: Component?, reset: Boolean) {
    // Returning here skips taking the lock when there is no vendor id.
    presentationVendorId ?: return
    PLYPresentationViewController.mutex.withLock {
        PLYPresentationViewController.current?.applySelectedForPresentation(component, presentationVendorId, reset)
    }
}
