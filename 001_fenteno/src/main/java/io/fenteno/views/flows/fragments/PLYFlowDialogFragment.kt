/*
 * Shows one presentation in a fixed-height panel over a dark scrim that fades in, hosted as a
 * child fragment. The arguments hold either a presentation or bare properties, plus an optional
 * height ratio. Once the view exists, a coroutine tied to the view lifecycle picks the content:
 * client presentations go to PLYFlowManager, other presentations build their own view, and bare
 * properties go to the flow listener. onDestroyView cancels the scrim animation, and onStop clears
 * view model state only when the fragment is being removed.
 */
package io.fenteno.views.flows.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.animation.ArgbEvaluator
import androidx.core.animation.ValueAnimator
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYPresentationType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

/**
 * A Dialog to display a pres_id or a client presentation
 *
 */
class PLYFlowDialogFragment : Fragment() {

    private val presentation by lazy { arguments?.getParcelable<PLYPresentation>("presentation") }
    private val properties by lazy { arguments?.getParcelable<PLYPresentationProperties>("properties") }
    private var presentationView: PLYPresentationView? = null

    private val heightRatio by lazy {
        // A missing argument bundle, a missing or null height, or a non-positive value falls back
        // to 0.5, and values above 1 are clamped. For example, 1.4 becomes 1.0, 0.3 stays 0.3 and
        // -2 becomes 0.5.
        arguments?.getFloat("height").takeIf { (it ?: 0f) > 0 }?.coerceIn(0f, 1f) ?: 0.5f
    }
    private var colorAnimation: ValueAnimator? = null

    override fun onStop() {
        super.onStop()
        // Purging only on removal keeps the presentation's state when the fragment is merely
        // stopped, for example during a configuration change.
        if (isRemoving) presentationView?.purgeViewModelState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the update listener from painting a background view that no longer
        // belongs to a live view hierarchy.
        colorAnimation?.cancel()
        colorAnimation = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ply_flow_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val flowListener = findFlowListener()
        val dialog = view.findViewById<FrameLayout>(R.id.ply_dialog_container)
        val dialogBackground = view.findViewById<LinearLayout>(R.id.ply_dialog_background)
        viewLifecycleOwner.lifecycleScope.launch {
            val currentPresentation = presentation
            // With a presentation, client types are delegated and all others build their own view;
            // with no presentation, the listener builds a view from the properties.
            presentationView = if (currentPresentation != null) {
                if (currentPresentation.type == PLYPresentationType.CLIENT) {
                    // The manager gets the container id, so this branch yields null and nothing is
                    // added to the container here.
                    PLYFlowManager.requestCustomScreen(dialog.id, currentPresentation, flowListener)
                    null
                } else {
                    currentPresentation.buildView(requireContext(), currentPresentation.properties)
                }
            } else {
                // If no listener was found, or it returns null, the container stays empty.
                flowListener?.onPresentationRequest(
                    requireContext(),
                    properties
                )
            }
            presentationView?.let { dialog.addView(it) }
        }

        dialogBackground.setOnClickListener {  } // avoid click through

        // The panel height is a share of the screen height, so 2000 px at a ratio of 0.5 gives
        // 1000 px.
        dialog.layoutParams.height = (resources.displayMetrics.heightPixels * heightRatio).toInt()
        // Clipping to the background's outline keeps child content inside the shape of the
        // container's background drawable.
        dialog.outlineProvider = ViewOutlineProvider.BACKGROUND
        dialog.clipToOutline = true
        dialog.requestLayout()
        animateBackground(dialogBackground)
    }

    private fun animateBackground(background: LinearLayout) {
        // When a sibling sheet or dialog is already on screen, this background stays transparent
        // so two scrims never stack.
        if (hasExistingScrim()) return

        // The animation fades the background from fully transparent (0) to this translucent black.
        val to = Color.parseColor("#B3000000")

        @SuppressLint("Recycle") // auto cancelled in onDestroyView
        val animator = ValueAnimator.ofObject(ArgbEvaluator.getInstance(), 0, to)
        colorAnimation = animator.apply {
            duration = 400
            addUpdateListener {
                val animatedColor = (it as? ValueAnimator)?.animatedValue as? Int
                if (animatedColor != null) background.setBackgroundColor(animatedColor)
            }
            // The fade waits 200 ms and then runs for 400 ms.
            startDelay = 200
            start()
        }
    }

    private fun hasExistingScrim(): Boolean {
        val parent = parentFragment ?: return false
        val siblings = parent.childFragmentManager.fragments
        // Only fragments under the same parent count, and this fragment is excluded.
        return siblings.any { it != this && (it is PLYFlowBottomSheetFragment || it is PLYFlowDialogFragment) }
    }

    /**
     * The parent fragment is used when it implements the listener; otherwise the first
     * PLYFlowParentFragment in the activity is used, and null is returned when neither exists.
     */
    private fun findFlowListener(): PLYFlowListener? = parentFragment as? PLYFlowListener ?: activity?.supportFragmentManager?.fragments
        ?.filterIsInstance<PLYFlowParentFragment>()
        ?.firstOrNull()

    companion object {
        /**
         * @suppress
         */
        fun newInstance(
            presentation: PLYPresentation,
            heightRatio: Float? = null,
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            // These keys must match the lazy reads above. A null height is stored as null, which
            // reads back as 0 and so falls back to 0.5.
            arguments = bundleOf(
                "presentation" to presentation,
                "height" to heightRatio,
            )
        }

        /**
         * @suppress
         */
        fun newInstance(
            properties: PLYPresentationProperties,
            heightRatio: Float? = null,
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            arguments = bundleOf(
                "properties" to properties,
                "height" to heightRatio,
            )
        }
    }

}
