/*
 * Bottom sheet variant whose factories store a dismissible flag along with the content and an
 * optional height ratio. It reports 0.6 as its default height ratio and reads the dismissible flag
 * back lazily. The presentation overload and the properties overload differ only in which content
 * key they write.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties

class PLYFlowDrawerFragment : PLYFlowBottomSheetFragment() {
    companion object {

        /**
         * @suppress
         */
        fun newInstance(
            presentation: PLYPresentation,
            heightRatio: Float? = null,
            dismissible: Boolean = true,
        ): PLYFlowDrawerFragment = PLYFlowDrawerFragment().apply {
            arguments = bundleOf(
                "presentation" to presentation,
                "height" to heightRatio,
                "dismissible" to dismissible,
            )
        }

        /**
         * @suppress
         */
        fun newInstance(
            properties: PLYPresentationProperties,
            heightRatio: Float? = null,
            dismissible: Boolean = true,
        ): PLYFlowDrawerFragment = PLYFlowDrawerFragment().apply {
            arguments = bundleOf(
                "properties" to properties,
                "height" to heightRatio,
                "dismissible" to dismissible,
            )
        }

        /**
         * This value is returned as defaultHeightRatio.
         */
        const val DEFAULT_HEIGHT_RATIO = 0.6f
    }

    override val defaultHeightRatio = DEFAULT_HEIGHT_RATIO

    /**
     * If the arguments or the key are missing, the sheet is dismissible, which matches the
     * factories' default.
     */
    override val isDismissible by lazy { arguments?.getBoolean("dismissible", true) ?: true }
}
