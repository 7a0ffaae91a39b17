/*
 * Closes the presentation from the SDK side, recording an SDK close source with the all flag
 * before emitting SelfClose.
 */
package io.fenteno.views.presentation

import io.fenteno.managers.PLYStoreManager
import io.fenteno.views.presentation.models.CloseSource

suspend fun PLYPresentationViewModel.selfClose(all: Boolean) {
    PLYStoreManager.readyToPurchase()
    PLYPresentationViewController.setCloseSource(CloseSource.SDK(all))
    _state.emit(PresentationViewState.SelfClose)
}
