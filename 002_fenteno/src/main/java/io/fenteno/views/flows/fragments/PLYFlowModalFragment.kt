package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest

/**
 * Bottom sheet fragment for modal displays.
 *
 * Key differences vs [PLYFlowDrawerFragment]:
 *  - Always dismissible, no transition is taken into account.
 *  - Height is always [HEIGHT_RATIO] (98%) of the screen.
 */
internal class PLYFlowModalFragment : PLYFlowBottomSheetFragment() {

    companion object {

        // Modal height ratio — 98% of screen.
        const val HEIGHT_RATIO = 0.98f

        /**
         * No "transition" argument is stored, because the modal ignores transitions.
         */
        fun newInstance(presentation: PLYPresentationBase.Loaded): PLYFlowModalFragment =
            PLYFlowModalFragment().apply {
                arguments = bundleOf(
                    "presentation" to presentation,
                    "viewToken" to PLYPresentationRequest.newViewToken(),
                )
            }

        fun newInstance(request: PLYPresentationRequest): PLYFlowModalFragment =
            PLYFlowModalFragment().apply {
                arguments = bundleOf(
                    "request" to request,
                    "viewToken" to request.viewToken,
                )
            }

    }

    /**
     * Both the default ratio and computeHeightPx use 0.98, so the modal height does not vary.
     */
    override fun getDefaultHeightRatio(): Float = HEIGHT_RATIO

    // Modal is always dismissible and ignores transition.dismissible.
    override fun isDismissible(): Boolean = true

    /**
     * The result is truncated toward zero, e.g. 2000 px gives 1960 px and 2401 px gives 2352 px.
     */
    override fun computeHeightPx(screenHeightPx: Int): Int =
        (screenHeightPx * HEIGHT_RATIO).toInt()
}
