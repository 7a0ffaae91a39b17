/*
 * Shows one flow step in a fragment: a sized container, clipped to its background's outline,
 * placed over a background whose color fades in. The step comes from the arguments written by one
 * of the two factories. It is either a loaded presentation, built locally or handed to
 * PLYFlowManager as a custom screen, or a request that the nearest ancestor flow listener resolves
 * asynchronously. Pushing, popping and dismissing go through a PushableContainerDelegate, and each
 * PLYFlowListener callback is forwarded to the ancestor listener that delegate finds. Viewed-event
 * state is restored in onCreate, replayed onto the view once it exists, and saved with the
 * fragment.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import androidx.core.graphics.toColorInt
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.PushableContainerDelegate
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.effectiveWidth
import io.fenteno.views.presentation.models.resolveHeightPx
import kotlinx.coroutines.launch

internal class PLYFlowDialogFragment : Fragment(), PLYPushableContainer, PLYFlowListener {

    companion object {

        const val DEFAULT_HEIGHT_RATIO = 0.5f

        /**
         * Mints a fresh view token rather than using one from the presentation's request. The
         * token lives in the arguments, so the same token is passed as restorationToken to
         * buildView when the fragment is recreated.
         */
        fun newInstance(
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition? = null
        ): PLYFlowDialogFragment =
            PLYFlowDialogFragment().apply {
                // The keys here must match the ones the lazy getters and onViewCreated read back.
                // A mismatch gives null and silently sends the fragment down the wrong branch.
                arguments = bundleOf(
                    "presentation" to presentation,
                    "viewToken" to PLYPresentationRequest.newViewToken(),
                    "transition" to transition,
                )
            }

        /**
         * Reuses request.viewToken, so the hosted view keeps the token already attached to the
         * request.
         */
        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition? = null
        ): PLYFlowDialogFragment =
            PLYFlowDialogFragment().apply {
                arguments = bundleOf(
                    "request" to request,
                    "viewToken" to request.viewToken,
                    "transition" to transition,
                )
            }

    }

    /**
     * Created on first use with this fragment as the container it manages.
     */
    private val pushDelegate: PushableContainerDelegate by lazy { PushableContainerDelegate(this) }

    /**
     * Only one of presentation and request is put in the arguments by the factories, so this is
     * null for a request-built fragment.
     */
    private val presentation: PLYPresentationBase.Loaded? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("presentation")
    }

    private val request: PLYPresentationRequest? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("request")
    }

    /**
     * Assigned inside the onViewCreated coroutine and cleared in onDestroyView, so it can still be
     * null when onStop or onSaveInstanceState run.
     */
    private var presentationView: PLYPresentationView? = null

    // Viewed-event state of the presentation view, saved and restored with the fragment.
    private val viewedEventState = ViewedEventState()

    // Transition passed in arguments, null when none was given.
    private val transition: PLYTransition? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("transition")
    }

    // Dismissible defaults to true when no transition is given.
    override fun isDismissible(): Boolean = transition?.dismissible ?: true

    /**
     * Kept so onDestroyView can cancel it. Otherwise the update listener would keep setting colors
     * on the background of a destroyed view.
     */
    private var colorAnimation: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated so that applyTo sees the restored state when the new view is
        // attached.
        viewedEventState.restore(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        // Purge the viewModel state when the fragment is being removed or its activity finishes
        if (isRemoving || activity?.isFinishing == true) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        colorAnimation?.cancel()
        colorAnimation = null
        presentationView = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.ply_flow_dialog_fragment, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Use the nearest ancestor as the FlowListener.
        val flowListener = pushDelegate.findFlowListener()
        val container = view.findViewById<FrameLayout>(R.id.ply_dialog_container)
        val background = view.findViewById<LinearLayout>(R.id.ply_dialog_background)
        // Scoped to the view lifecycle, so a pending suspending request is cancelled when the view
        // is destroyed and never adds to a dead container.
        viewLifecycleOwner.lifecycleScope.launch {
            val currentPresentation = presentation
            val restorationToken = arguments?.getString("viewToken")
            val newView = if (currentPresentation != null) {
                // Handle ClientPresentation (custom screens)
                if (currentPresentation.type == PLYPresentationType.CLIENT) {
                    PLYFlowManager.requestCustomScreen(
                        containerViewId = container.id,
                        presentation = currentPresentation,
                        flowListener = flowListener,
                    )
                    // The custom screen goes into the container itself, no presentation view here
                    null
                } else {
                    // Local presentations are built from the loaded presentation
                    currentPresentation.buildView(
                        requireContext(),
                        PLYPresentationDisplayMode.DEFAULT,
                        currentPresentation.request,
                        restorationToken = restorationToken,
                    )
                }
            } else {
                // Suspends until the ancestor listener builds the view; yields null when no
                // listener is found, leaving the container empty.
                flowListener?.onPresentationRequest(
                    requireContext(),
                    request,
                )
            }
            presentationView = newView
            // Replays the restored viewed-event state onto the new view.
            viewedEventState.applyTo(presentationView)
            // Index 0 puts the presentation view behind any children the container already holds.
            presentationView?.let { container.addView(it, 0) }
        }
        // Close on background click when dismissible.
        if (isDismissible()) background.setOnClickListener { dismissContainer() }

        // Size the container from the transition, falling back to the default height ratio.
        val metrics = resources.displayMetrics
        container.layoutParams.height =
            transition.resolveHeightPx(metrics.heightPixels, DEFAULT_HEIGHT_RATIO)
        // Example: a 1080 px wide screen with 32 px start and end padding gives an available width
        // of 1016 px; toPixels receives both the full width and this value.
        val horizontalPadding = background.paddingStart + background.paddingEnd
        val availableWidth = metrics.widthPixels - horizontalPadding
        transition.effectiveWidth()?.toPixels(metrics.widthPixels, availableWidth)?.let {
            container.layoutParams.width = it
        }
        // Children are clipped to the outline of the container's background drawable.
        container.outlineProvider = ViewOutlineProvider.BACKGROUND
        container.clipToOutline = true
        container.requestLayout()

        animateBackground(background)
    }

    private fun animateBackground(background: LinearLayout) {
        // Returns without animating, and leaves colorAnimation null, when the delegate reports an
        // existing scrim.
        if (pushDelegate.hasExistingScrim()) return
        val colorTo = "#B3000000".toColorInt()
        colorAnimation = ValueAnimator.ofObject(
            ArgbEvaluator(), Color.TRANSPARENT, colorTo
        ).apply {
            // Animates background color
            duration = 400
            addUpdateListener {
                // Non-Int values are ignored instead of throwing.
                val animatedValue = (it as? ValueAnimator)?.animatedValue as? Int
                animatedValue?.let {
                    background.setBackgroundColor(it)
                }
            }
            // The fade starts 200 ms after start() and ends 600 ms after it.
            startDelay = 200
            start()
        }
    }

    private fun dismissContainer() = pushDelegate.dismissContainer()
    override fun getPushedStepCount(): Int =
        pushDelegate.getPushedStepCount()
    override fun pushStep(presentation: PLYPresentationBase.Loaded) =
        pushDelegate.pushStep(presentation)

    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()

    /**
     * Only forwards to the ancestor listener; the call is a no-op when there is none.
     */
    override fun onNextStepRequest(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?,
    ) {
        pushDelegate.findFlowListener()?.onNextStepRequest(
            actionId, isConditional, transition,
        )
    }

    override fun onCloseRequested(all: Boolean) {
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }

    /**
     * Returns null when no ancestor listener exists.
     */
    override suspend fun onPresentationRequest(
        context: Context,
        request: PLYPresentationRequest?
    ): PLYPresentationView? =
        pushDelegate.findFlowListener()?.onPresentationRequest(context, request)

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded
    ) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // presentationView may still be null here if the coroutine has not finished, so save
        // receives null in that case.
        viewedEventState.save(outState, presentationView)
    }
}
