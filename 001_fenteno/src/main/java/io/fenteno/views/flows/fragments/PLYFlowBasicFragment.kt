/*
 * Hosts one step of a flow inside a full-size FrameLayout built in code. The factory call that was
 * used decides where the view comes from. If a presentation is set, a client-type one is handed to
 * PLYFlowManager with the container's id, and any other type builds its own view. If only
 * properties are set, the parent fragment, when it is a PLYFlowListener, is asked for the view.
 * The view is made in a coroutine bound to the view lifecycle, and its view-model state is purged
 * when the fragment stops while being removed.
 */
package io.fenteno.views.flows.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYPresentationType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

class PLYFlowBasicFragment : Fragment() {

    ////////////////////////////////////////////////
    // VARIABLES
    ////////////////////////////////////////////////
    private var properties: PLYPresentationProperties? = null
    private var presentationView: PLYPresentationView? = null

    ////////////////////////////////////////////////
    // FUNCTIONS
    ////////////////////////////////////////////////
    companion object {
        fun newInstance(presentation: PLYPresentation): PLYFlowBasicFragment = PLYFlowBasicFragment().apply {
            // Each factory sets only one key, and onViewCreated checks "presentation" before
            // falling back to "properties".
            arguments = bundleOf("presentation" to presentation)
        }
        fun newInstance(properties: PLYPresentationProperties): PLYFlowBasicFragment = PLYFlowBasicFragment().apply {
            arguments = bundleOf("properties" to properties)
        }
    }

    ////////////////////////////////////////////////
    // OVERRIDDEN FUNCTIONS
    ////////////////////////////////////////////////

    override fun onStop() {
        super.onStop()
        // Stopping without removal, such as going to the background, keeps the state; it is purged
        // only when the fragment is leaving.
        if(isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Create and return the layout programmatically
        return FrameLayout(requireContext()).apply {
            // This generated id is what requestCustomScreen receives, so the custom screen is tied
            // to this container.
            id = View.generateViewId()  // Generate a unique ID for this FrameLayout
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A clickable view consumes touches, so taps do not fall through to views beneath this
            // step.
            isClickable = true
            isFocusable = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // get the presentation
        val flowListener = (parentFragment as? PLYFlowListener)
        properties = arguments?.getParcelable("properties")
        val currentPresentation = arguments?.getParcelable<PLYPresentation>("presentation")

        viewLifecycleOwner.lifecycleScope.launch {
            presentationView = when {
                currentPresentation != null -> {
                    if(currentPresentation.type == PLYPresentationType.CLIENT) {
                        PLYFlowManager.requestCustomScreen(
                            view.id,
                            currentPresentation,
                            flowListener
                        )
                        // For client screens this fragment adds no view of its own.
                        null
                    } else {
                        currentPresentation.buildView(requireContext(), currentPresentation.properties)
                    }
                }
                flowListener != null -> flowListener.onPresentationRequest(requireContext(), properties)
                else -> null
            }

            // attach the presentation view to the container
            presentationView?.let  {
                (view as? FrameLayout)?.addView(it)
            }
        }
    }

}
