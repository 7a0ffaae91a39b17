/*
 * Shows one screen of a flow inside a fragment, starting from either a preloaded presentation or a
 * request. The factory methods put that input and a view token into the arguments. onViewCreated
 * reads them back and, in a coroutine tied to the view lifecycle, gets a view from the parent
 * listener, a custom-screen request or the presentation itself. The view is then added to a
 * full-size container. Viewed-event state is restored in onCreate, applied to the new view and
 * saved with it in onSaveInstanceState.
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
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

internal class PLYFlowBasicFragment : Fragment() {

    private var presentationView : PLYPresentationView? = null
    private var request: PLYPresentationRequest? = null
    /**
     * Created once per fragment instance and restored from the saved bundle before any view
     * exists, so it can be applied to the view built later.
     */
    private val viewedEventState: ViewedEventState = ViewedEventState()

    companion object {
        // A preloaded presentation gets a freshly generated view token, while the request overload
        // below reuses the request's own token; both survive recreation because they live in the
        // arguments.
        fun newInstance(presentation: PLYPresentationBase.Loaded) = PLYFlowBasicFragment().apply {
            arguments = bundleOf(
                "presentation" to presentation,
                "viewToken" to PLYPresentationRequest.newViewToken()
            )
        }

        internal fun newInstance(request: PLYPresentationRequest) = PLYFlowBasicFragment().apply {
            arguments = bundleOf(
                "request" to request,
                "viewToken" to request.viewToken
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewedEventState.restore(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        // Purge only when the fragment is really being removed (or its activity finishes), so view
        // model state survives backgrounding and configuration changes.
        if (isRemoving || activity?.isFinishing == true) { presentationView?.purgeViewModelState() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The container needs a generated id because the CLIENT branch passes view.id to the flow
        // manager. Being clickable and focusable, it takes touches instead of letting them reach
        // views underneath.
        return FrameLayout(requireContext()).apply {
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isClickable = true
            isFocusable = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listener = parentFragment as? PLYFlowListener
        this.request = arguments?.getParcelable("request")
        val presentation: PLYPresentationBase.Loaded? = arguments?.getParcelable("presentation")
        val viewToken: String? = arguments?.getString("viewToken")

        // The view lifecycle scope cancels this work if the view is destroyed before a
        // presentation view is obtained.
        viewLifecycleOwner.lifecycleScope.launch {
            presentationView = when (presentation) {
                // Without a preloaded presentation, the parent flow listener supplies the view
                null -> {
                    listener?.onPresentationRequest(requireContext(), request)
                }
                else -> {
                    when (presentation.type) {
                        PLYPresentationType.CLIENT -> {
                            // For CLIENT presentations the flow manager is given the container id,
                            // and presentationView stays null, so nothing is added below.
                            PLYFlowManager.requestCustomScreen(view.id, presentation, listener)
                            null
                        }
                        else -> {
                            presentation.buildView(
                                requireContext(),
                                displayMode = PLYPresentationDisplayMode.DEFAULT,
                                requestOverride = presentation.request,
                                restorationToken = viewToken
                            )
                        }
                    }
                }
            }

            // This is called even when presentationView is null, as in the CLIENT case or when no
            // listener supplies a view.
            viewedEventState.applyTo(presentationView)
            presentationView?.let { (view as? FrameLayout)?.addView(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The coroutine may not have finished yet, so presentationView can still be null when
        // state is saved.
        viewedEventState.save(outState, presentationView)
    }

}
