/*
 * Bottom sheet variant whose factories store only the presentation or properties, with no height
 * or dismiss arguments, and which reports a fixed 0.98 height ratio and is always dismissible.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties

class PLYFlowModalFragment : PLYFlowBottomSheetFragment() {
    companion object {
        /**
         * @suppress
         */
        fun newInstance(
            presentation: PLYPresentation,
        ): PLYFlowModalFragment = PLYFlowModalFragment().apply {
            arguments = bundleOf(
                "presentation" to presentation,
            )
        }

        /**
         * @suppress
         */
        fun newInstance(
            properties: PLYPresentationProperties,
        ): PLYFlowModalFragment = PLYFlowModalFragment().apply {
            arguments = bundleOf(
                "properties" to properties,
            )
        }

        const val HEIGHT_RATIO = 0.98f
    }

    override val defaultHeightRatio = HEIGHT_RATIO

    /**
     * No argument can turn dismissal off here, unlike the drawer variant.
     */
    override val isDismissible = true
}
