package io.fenteno.views.flows.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

/**
 * Internal fragment that hosts a single flow step as a minimal passthrough.
 *
 * Used among others for steps pushed internally by the container fragments.
 */
internal class PLYFlowBasicFragment : Fragment() {

    // Assigned in onViewCreated once the presentation view has been built or requested.
    private var presentationView: PLYPresentationView? = null
    private var request: PLYPresentationRequest? = null

    companion object {

        /**
         * Exactly one of "presentation" or "request" is set, and onViewCreated reads both.
         */
        fun newInstance(presentation: PLYPresentationBase.Loaded): PLYFlowBasicFragment {
            return PLYFlowBasicFragment().apply {
                arguments = bundleOf(
                    "presentation" to presentation,
                )
            }
        }

        /** Creates a new instance of the fragment with the specified parameters. */
        internal fun newInstance(request: PLYPresentationRequest): PLYFlowBasicFragment {
            return PLYFlowBasicFragment().apply {
                arguments = bundleOf(
                    "request" to request,
                )
            }
        }
    }

    // Only purge when the fragment is actually being removed, not when it is
    // merely stopped in the background.
    override fun onStop() {
        super.onStop()
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = FrameLayout(requireContext())
        // A fresh id lets the custom screen for a CLIENT step target this exact container, even
        // with several steps stacked.
        view.id = View.generateViewId()
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Consume touches so they don't reach the step underneath
        view.isClickable = true
        view.isFocusable = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is null outside a listener parent, and every use tolerates that.
        val listener = parentFragment as? PLYFlowListener
        request = arguments?.getParcelable("request")

        val presentation = arguments?.getParcelable<PLYPresentationBase.Loaded>("presentation")
        // This runs in the view lifecycle scope, so the work is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            presentationView = if (presentation != null) {
                // For CLIENT steps the app supplies the screen. presentationView stays null, so
                // nothing is added here and nothing is purged in onStop.
                if (presentation.type == PLYPresentationType.CLIENT) {
                    PLYFlowManager.requestCustomScreen(view.id, presentation, listener)
                    null
                } else {
                    presentation.buildView(requireContext(), PLYPresentationDisplayMode.DEFAULT, presentation.request)
                }
            } else {
                // Without a loaded presentation, the stored request is used, and it may itself be
                // null.
                listener?.onPresentationRequest(requireContext(), request)
            }

            // onCreateView always returns a FrameLayout, so the cast succeeds. A null result adds
            // nothing.
            presentationView?.let { (view as? FrameLayout)?.addView(it) }
        }
    }
}
