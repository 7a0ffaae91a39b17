/*
 * Adapts the shared bottom sheet for drawers. It supplies the drawer's height ratio through
 * getDefaultHeightRatio and takes dismissibility from the transition. Both factories store the
 * transition; the presentation factory mints a new view token, while the request factory reuses
 * request.viewToken.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Bottom sheet fragment for drawer displays.
 *
 * Default height is [DEFAULT_HEIGHT_RATIO] (60%) of the screen. Dismissible
 * unless the transition passed in arguments says otherwise.
 */
internal class PLYFlowDrawerFragment : PLYFlowBottomSheetFragment() {

    /**
     * Unlike the modal, the drawer does not override computeHeightPx, so the inherited height
     * computation is used with this ratio.
     */
    override fun getDefaultHeightRatio(): Float = DEFAULT_HEIGHT_RATIO

    companion object {

        // 60% of screen height.
        const val DEFAULT_HEIGHT_RATIO = 0.6f

        fun newInstance(
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition? = null,
        ): PLYFlowDrawerFragment =
            PLYFlowDrawerFragment().apply {
                arguments = bundleOf(
                    "presentation" to presentation,
                    "viewToken" to PLYPresentationRequest.newViewToken(),
                    "transition" to transition,
                )
            }

        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition? = null,
        ): PLYFlowDrawerFragment =
            PLYFlowDrawerFragment().apply {
                arguments = bundleOf(
                    "request" to request,
                    "viewToken" to request.viewToken,
                    "transition" to transition,
                )
            }
    }

    /**
     * Reads the transition held by the base class; a null transition falls back to true through
     * the elvis operator.
     */
    override fun isDismissible(): Boolean = transition?.dismissible ?: true
}
