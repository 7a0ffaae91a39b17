/*
 * Runs a multi-step flow inside one fragment by adding each step as a child fragment (drawer,
 * modal, pop-in or full-screen basic) into a generated container, chosen by the step's transition
 * type. The starting step comes from the arguments, either a loaded presentation or request
 * properties. The fragment registers itself as the flow listener with
 * PLYPresentationViewController, so next-step, close, presentation and custom-screen callbacks
 * arrive here. PLYFlowManager holds the shared flow state: the step queue, the step cache, the
 * running flag and the close callback. Back presses and close requests pop child steps, and once
 * none are left they pop this fragment, stop the flow and finish a hosting PLYFlowActivity.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase.Loaded as PLYPresentation
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.presentation.PLYPresentationRequest as PLYPresentationProperties
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.presentation.clientPresentationDisplayed
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.setTransitionAnimation
import io.fenteno.views.debug.DebugData
import io.fenteno.views.debug.attachOrDetachDebugButton
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import kotlinx.coroutines.launch

internal class PLYFlowParentFragment : Fragment(), PLYFlowListener {

    companion object {
        /**
         * Create a fragment for a PLYPresentation object
         */
        fun newInstance(
            presentation: PLYPresentation? = null,
            transition: PLYTransition? = null
        ): PLYFlowParentFragment {
            val fragment = PLYFlowParentFragment()
            val args = bundleOf()
            presentation?.let { args.putParcelable("presentation", it) }
            // An explicit transition wins over the presentation's displayMode. For example, with
            // both null the type is null, the height is 0f and a null transition is stored.
            val transitionType = (transition ?: presentation?.displayMode)?.type?.name
            val transitionHeight = (transition ?: presentation?.displayMode)?.heightPercentage ?: 0f
            // The chosen transition is stored here, so initialTransition is set even when only the
            // presentation's displayMode was given.
            args.putParcelable("transition", transition ?: presentation?.displayMode)
            args.putString("transitionType", transitionType)
            args.putFloat("transitionHeight", transitionHeight)
            fragment.arguments = args
            return fragment
        }

        /**
         * Create a fragment for a PLYPresentationProperties object
         */
        fun newInstance(
            properties: PLYPresentationProperties,
            transition: PLYTransition? = null
        ): PLYFlowParentFragment {
            val fragment = PLYFlowParentFragment()
            val args = bundleOf()
            args.putParcelable("properties", properties)
            // Properties carry no display mode to fall back on, so a null transition leads to the
            // full-screen basic step.
            val transitionType = transition?.type?.name
            val transitionHeight = transition?.heightPercentage ?: 0f
            args.putParcelable("transition", transition)
            args.putString("transitionType", transitionType)
            args.putFloat("transitionHeight", transitionHeight)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the container id, which stays 0 until onCreateView assigns a generated id. Every
     * showStep transaction adds into this id, so steps can only be shown after onCreateView.
     */
    private var fragmentContainerId: Int = 0

    private val initialPresentation: PLYPresentation? by lazy {
        arguments?.getParcelable<PLYPresentation>("presentation")
    }

    private val initialProperties: PLYPresentationProperties? by lazy {
        arguments?.getParcelable<PLYPresentationProperties>("properties")
    }

    /**
     * A missing transition shows the step full screen (the basic fragment in showStep).
     */
    private val initialTransition: PLYTransition? by lazy {
        arguments?.getParcelable<PLYTransition>("transition")
    }

    /**
     * Parsed from the enum name stored by newInstance. A missing or unknown name resolves to
     * FULLSCREEN.
     */
    private val initialTransitionType: PLYTransitionType by lazy {
        arguments?.getString("transitionType")?.let {
            try {
                PLYTransitionType.valueOf(it)
            } catch (e: IllegalArgumentException) {
                // Fall back to fullscreen if value is invalid
                PLYTransitionType.FULLSCREEN
            }
        } ?: PLYTransitionType.FULLSCREEN
    }

    /**
     * getFloat returns 0f when the key is absent, so this is null only when there are no arguments
     * at all.
     */
    private val initialTransitionHeight: Float? by lazy {
        arguments?.getFloat("transitionHeight")
    }

    override fun onResume() {
        super.onResume()
        // Registers this fragment again on every resume, so callbacks come back here if another
        // listener was set while it was paused.
        PLYPresentationViewController.setFlowListener(this)
        // With an empty queue nothing is reported. Otherwise the latest step is passed to
        // PLYFlowManager.update again.
        val lastStep = PLYFlowManager.queue.lastOrNull() ?: return
        PLYFlowManager.update(lastStep, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registering with the view lifecycle owner removes the callback when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            val currentFragment = childFragmentManager.fragments.lastOrNull()
            // A top-most pushable container that reports itself as not dismissible swallows the
            // back press, and no outcome is recorded.
            if (currentFragment is PLYPushableContainer && !currentFragment.isDismissible()) {
                return@addCallback
            }
            // The close reason is recorded before handleBackPressed runs, which may stop the flow.
            PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(closeReason = PLYCloseReason.BACK_SYSTEM))
            handleBackPressed()
        }

        initialPresentation?.let {
            // Paired with flowRemoved in onDestroyView for the same presentation's flow.
            PLYFlowManager.flowDisplayed(it.flow)
        }

        val rootWrapper = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val fragmentContainer = FragmentContainerView(requireContext()).apply {
            // A generated id keeps this container distinct from other views, so child transactions
            // can target it.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        fragmentContainerId = fragmentContainer.id

        rootWrapper.addView(fragmentContainer)
        return rootWrapper
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PLYPresentationViewController.setFlowListener(this)

        PLYLogger.d("PLYFlowParentFragment.onViewCreated: initialPresentation=${initialPresentation != null}, initialProperties=${initialProperties != null}, initialTransitionType=$initialTransitionType, initialTransitionHeight=$initialTransitionHeight")

        val presentation = initialPresentation
        val properties = initialProperties

        // A presentation takes precedence over properties, and with neither nothing is shown.
        // Inside PLYFlowActivity the first step is kept off the child back stack, so the first
        // back press finds an empty stack and pops this fragment and finishes the activity.
        // Elsewhere that step is on the stack with a count of 1, so it is popped as a step first.
        when {
            presentation != null -> {
                showStep(
                    presentation = presentation,
                    transition = initialTransition ?: presentation.displayMode,
                    addToBackStack = activity !is PLYFlowActivity
                )
            }
            properties != null -> {
                showStep(
                    properties,
                    initialTransition,
                    addToBackStack = activity !is PLYFlowActivity
                )
            }
            else -> { /* no-op */ }
        }

        // Runs after the first step is added, so the button is placed over the root wrapper.
        syncDebugButtonOverlay()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any result listener registered under this key on the child manager, so it does not
        // outlive the view.
        childFragmentManager.clearFragmentResultListener("flow_next_step")
        // Undoes the flowDisplayed call made in onCreateView.
        initialPresentation?.flow?.let {
            PLYFlowManager.flowRemoved(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A configuration change recreates the fragment, so the flow is left running.
        if (activity?.isChangingConfigurations == true) return
        // When another fragment has registered as listener since then, it owns the flow, and this
        // one must not stop it.
        if (PLYPresentationViewController.getFlowListener() !== this) return

        PLYPresentationViewController.setFlowListener(null)
        PLYFlowManager.cancelPresentationDeferred()
        // The close callback runs only for a running flow, so the flag is forced on before stop.
        if (PLYFlowManager.closeCallback != null) {
            PLYFlowManager.isRunning = true
        }
        PLYFlowManager.stop()
    }

    override fun onNextStepRequest(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?
    ) {
        // The action id is recorded before the step is requested.
        PLYFlowManager.fromActionId = actionId
        // The request is built from the running flow, and its previous presentation is the latest
        // queued step. The background colour comes from the transition, and is null when there is
        // no transition.
        showStep(
            PLYPresentationProperties(
                flow = PLYFlowManager.getRunningFlow(),
                flowActionId = actionId,
                backgroundColor = transition?.backgroundColors?.color(),
                isConditionalFlowAction = isConditional,
                previousPresentation = PLYFlowManager.queue.lastOrNull()
            ),
            transition = transition
        )
    }

    override fun onCloseRequested(all: Boolean) {
        // Ignores calls once the fragment is leaving or detached, since the fragment managers may
        // no longer accept transactions.
        if (!isAdded || isRemoving || isDetached) return

        if (all) {
            // Queues one pop for each child entry counted at call time, then pops this fragment
            // from its parent.
            repeat(childFragmentManager.backStackEntryCount) {
                childFragmentManager.popBackStack()
            }
            parentFragmentManager.popBackStack()
            PLYFlowManager.stop()
            if (activity is PLYFlowActivity){
                activity?.supportFinishAfterTransition()
            }
        } else {
            handleBackPressed()
        }
    }

    override suspend fun onPresentationRequest(context: Context, request: PLYPresentationProperties?): PLYPresentationView? {
        // A null request starts from default properties. The display method falls back to the
        // latest queued step's request, so a request without one inherits the method of the step
        // before it.
        val properties = (request ?: PLYPresentationProperties()).copy(displayMethod = request?.displayMethod ?: PLYFlowManager.queue.lastOrNull()?.request?.displayMethod)
        return PLYPresentationView(context, bundleOf(PLYPresentationView.ARG_REQUEST to properties))
    }

    override fun onPresentationReady(presentation: PLYPresentation) {
        // lifecycleScope cancels the prefetch when the fragment is destroyed.
        lifecycleScope.launch {
            prefetchNextSteps(presentation)
        }
    }

    /**
     * True only when the new step is a drawer and the top child is already a drawer.
     * setTransitionAnimation receives this flag.
     */
    private fun isDrawerToDrawer(transitionType: PLYTransitionType?): Boolean {
        return transitionType == PLYTransitionType.DRAWER &&
            childFragmentManager.fragments.lastOrNull() is PLYFlowDrawerFragment
    }

    private fun showStep(
        presentation: PLYPresentation,
        transition: PLYTransition?,
        addToBackStack: Boolean = true
    ) {
        val transitionType = transition?.type
        val isDrawerToDrawer = isDrawerToDrawer(transitionType)
        // The type is recorded on PLYFlowManager, and it is null for a step without a transition.
        PLYFlowManager.transitionType = transitionType?.name

        // The else branch covers a null type, FULLSCREEN, PUSH and any other value with a basic
        // fragment.
        val fragment: Fragment = when (transitionType) {
            PLYTransitionType.DRAWER -> PLYFlowDrawerFragment.newInstance(presentation, transition)
            PLYTransitionType.MODAL -> PLYFlowModalFragment.newInstance(presentation)
            PLYTransitionType.POPIN -> PLYFlowDialogFragment.newInstance(presentation, transition)
            else -> PLYFlowBasicFragment.newInstance(presentation)
        }

        // Steps are added, not replaced, so earlier steps stay beneath the new one. The back stack
        // name uses the step id, or the current time when there is none.
        childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, isDrawerToDrawer)
            .apply { if (addToBackStack) addToBackStack("step_${presentation.flow?.stepId ?: System.currentTimeMillis()}") }
            .add(fragmentContainerId, fragment)
            .commit()
    }

    private fun showStep(
        properties: PLYPresentationProperties,
        transition: PLYTransition?,
        addToBackStack: Boolean = true
    ) {
        val transitionType = transition?.type
        val isDrawerToDrawer = isDrawerToDrawer(transitionType)
        PLYFlowManager.transitionType = transitionType?.name

        // Missing flow fields are looked up as empty strings. A cache hit is converted with
        // toPublic before use.
        val cachedPresentation = PLYFlowManager.getStepFromCache(
            properties.flow?.id ?: "",
            properties.flow?.stepId ?: "",
            properties.flowActionId,
            properties.flow?.version ?: ""
        )?.toPublic()

        // A pushed step goes inside the container on top (drawer, modal, pop-in) when there is one.
        val container = childFragmentManager.fragments.lastOrNull() as? PLYPushableContainer
        // A PUSH step is pushed into the top container only when it is cached and such a container
        // exists. Otherwise it falls through to the else branch and becomes a new basic fragment.
        if (cachedPresentation != null && transitionType == PLYTransitionType.PUSH && container != null) {
            container.pushStep(cachedPresentation)
            return
        }

        // Each branch prefers the cached presentation, and otherwise passes the properties so the
        // fragment loads the step itself.
        val fragment: Fragment = when (transitionType) {
            PLYTransitionType.DRAWER -> {
                if (cachedPresentation != null)
                    PLYFlowDrawerFragment.newInstance(cachedPresentation, transition)
                else
                    PLYFlowDrawerFragment.newInstance(properties, transition)
            }

            PLYTransitionType.MODAL -> {
                if (cachedPresentation != null)
                    PLYFlowModalFragment.newInstance(cachedPresentation)
                else
                    PLYFlowModalFragment.newInstance(properties)
            }

            PLYTransitionType.POPIN -> {
                if (cachedPresentation != null)
                    PLYFlowDialogFragment.newInstance(cachedPresentation, transition)
                else
                    PLYFlowDialogFragment.newInstance(properties, transition)
            }

            else -> {
                if (cachedPresentation != null)
                    PLYFlowBasicFragment.newInstance(cachedPresentation)
                else
                    PLYFlowBasicFragment.newInstance(properties)
            }
        }

        // Same transaction as the presentation variant, with the step id taken from the request's
        // flow.
        childFragmentManager.beginTransaction()
            .setTransitionAnimation(transitionType, isDrawerToDrawer)
            .apply { if (addToBackStack) addToBackStack("step_${properties.flow?.stepId ?: System.currentTimeMillis()}") }
            .add(fragmentContainerId, fragment)
            .commit()
    }

    /**
     * Only unconditional open_flow_step actions are prefetched, one after another. Any failure
     * ends the loop and is logged, so the remaining actions are not cached.
     */
    private suspend fun prefetchNextSteps(presentation: PLYPresentation) {
        try {
            for (action in presentation.actions) {
                if (action.type == ActionType.open_flow_step && !action.conditional) {
                    val presentationProperties = PLYPresentationProperties(
                        flow = presentation.flow,
                        flowActionId = action.actionId,
                        previousPresentation = presentation
                    )

                    // Each next step is loaded with the DEFAULT display mode.
                    val nextPresentation = PLYPresentationManager.getPresentation(
                        presentationProperties,
                        PLYPresentationDisplayMode.DEFAULT
                    )

                    // Cached under the current flow's id, step id and version plus the action id,
                    // the same four parts that showStep looks up.
                    PLYFlowManager.addToCache(
                        presentation = nextPresentation,
                        flowId = presentation.flow?.id,
                        stepId = presentation.flow?.stepId,
                        actionId = action.actionId,
                        version = presentation.flow?.version
                    )
                }
            }
        } catch (e: Throwable) {
            PLYLogger.e("Error while prefetching flow next steps:", e)
        }
    }

    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentation
    ) {
        // Works on the top-most child. Without a child or a child view the callback is ignored.
        val currentFragment = childFragmentManager.fragments.lastOrNull() ?: return
        val fragmentRootView = currentFragment.view ?: return

        // Falls back to the fragment's root view when no view has the given id, as long as the
        // root is a ViewGroup.
        val containerView = fragmentRootView.findViewById<ViewGroup>(containerViewId)
            ?: fragmentRootView as? ViewGroup
            ?: return

        // Clears earlier content so a reload does not stack screens.
        containerView.removeAllViews()

        when (customScreen) {
            is PLYCustomScreen.View -> containerView.addView(customScreen.view)
            is PLYCustomScreen.Fragment -> {
                // Runs in the top fragment's own child manager, replacing whatever is in the
                // container view.
                currentFragment.childFragmentManager.beginTransaction()
                    .replace(containerView.id, customScreen.fragment)
                    .commit()
            }
            else -> PLYLogger.w("No custom screen provided")
        }

        // The presentation is reported as displayed and the manager is updated even when no custom
        // screen was given.
        Fenteno.clientPresentationDisplayed(presentation)
        PLYFlowManager.update(presentation)
    }

    private fun handleBackPressed() {
        if (!isAdded || isRemoving || isDetached) return

        // With child steps on the stack, popLastStep returning false stops the flow, and the child
        // stack is popped in either case.
        if (childFragmentManager.backStackEntryCount > 0) {
            if (!PLYFlowManager.popLastStep()) {
                // As in onDestroy: the last step of a fragment the app hosts (getFragment) closes
                // with its close callback, which runs only for a running flow.
                if (PLYFlowManager.closeCallback != null) {
                    PLYFlowManager.isRunning = true
                }
                PLYFlowManager.stop()
            }
            childFragmentManager.popBackStack()
        } else {
            parentFragmentManager.popBackStack()
            PLYFlowManager.stop()
            if (activity is PLYFlowActivity){
                requireActivity().supportFinishAfterTransition()
            }
        }
    }

    private fun syncDebugButtonOverlay() {
        val isDebugModeEnabled = PLYSessionManager.debugModeEnabled
        val isDebugFeatureEnabled = PLYManager.storage.configuration.presentationDebugFeatureEnabled
        // The button is shown when the debug feature is on and either this is a preview or debug
        // mode is enabled.
        val isScreenPreview = initialPresentation?.preview ?: false
        (view as? ViewGroup)?.attachOrDetachDebugButton(
            isDebugFeatureEnabled && (isScreenPreview || isDebugModeEnabled),
            PLYSessionManager.debugModeEnabled,
            {
                // Built on demand. The latest queued step is used, or else the session's last
                // displayed presentation.
                DebugData(
                    sdkVersion = Fenteno.sdkVersion,
                    userId = PLYManager.storage.vendorUserId,
                    anonymousId = Fenteno.anonymousUserId,
                    presentation = PLYFlowManager.queue.lastOrNull() ?: PLYSessionManager.lastDisplayedPresentation
                )
            },
            { enabled ->
                PLYSessionManager.debugModeEnabled = enabled
                // Re-running the sync after a toggle makes the overlay follow the new debug mode.
                syncDebugButtonOverlay()
            }
        )
    }
}
