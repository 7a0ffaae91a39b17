/*
 * A base fragment that shows a presentation in a bottom sheet over a fading scrim, driven by
 * arguments holding a loaded presentation, a request, a transition and a view token. When the view
 * is created, the scrim fades in, the presentation view is built or requested in a coroutine, and
 * the sheet's BottomSheetBehavior is set up at once. Its height comes from the transition or from
 * the subclass's default ratio. Pushed steps go to PushableContainerDelegate, and flow-listener
 * callbacks go to the listener that the delegate finds. Viewed-event state is restored in
 * onCreate, applied once the view exists, and saved in onSaveInstanceState.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetBehavior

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
import io.fenteno.views.presentation.models.resolveHeightPx

import kotlinx.coroutines.launch

import kotlin.math.abs

internal abstract class PLYFlowBottomSheetFragment : Fragment(),
    PLYPushableContainer,
    PLYFlowListener {

    /**
     * Created lazily on first use, with this fragment as the container it manages.
     */
    private val pushDelegate by lazy { PushableContainerDelegate(this) }

    /**
     * Each argument is read once under its key and is null when there are no arguments or the key
     * is absent.
     */
    protected val presentation: PLYPresentationBase.Loaded? by lazy {
        arguments?.getParcelable("presentation")
    }
    internal val request: PLYPresentationRequest? by lazy {
        arguments?.getParcelable("request")
    }
    protected val transition: PLYTransition? by lazy {
        arguments?.getParcelable("transition")
    }

    /**
     * Stays null until the loading coroutine finishes, and stays null for CLIENT presentations or
     * when the listener returns no view.
     */
    protected var presentationView: PLYPresentationView? = null

    private val viewedEventState = ViewedEventState()
    /**
     * Set in onViewCreated and used by both the exit animation and the sheet callback.
     */
    var scrimView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring here, before the view exists, lets applyTo in loadPresentation see the
        // restored state.
        viewedEventState.restore(savedInstanceState)
    }

    protected abstract fun getDefaultHeightRatio(): Float

    /**
     * Whether the sheet can be hidden and dragged down by the user.
     */
    abstract override fun isDismissible(): Boolean

    /**
     * The input is the display height in pixels; subclasses may override how the sheet height is
     * derived.
     */
    internal open fun computeHeightPx(screenHeightPx: Int): Int =
        transition.resolveHeightPx(screenHeightPx, getDefaultHeightRatio())

    override fun onStop() {
        super.onStop()
        // Purges state only on real removal (or when the activity finishes), not on a stop caused
        // by backgrounding or a configuration change.
        if (isRemoving || activity?.isFinishing == true) presentationView?.purgeViewModelState()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Only an exit using ply_slide_out_bottom gets this treatment: the scrim fades out and the
        // sheet slides down by its own height, so it ends fully off-screen. The returned
        // AlphaAnimation has the same duration, so the fragment's view stays in place while these
        // property animations run.
        if (!enter && nextAnim == R.anim.ply_slide_out_bottom) {
            val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

            scrimView?.animate()
                ?.alpha(0f)
                ?.setDuration(duration)
                ?.start()

            view?.findViewById<View>(R.id.ply_bottom_sheet_container)?.let { sheet ->
                sheet.animate()
                    .translationY(sheet.height.toFloat())
                    .setDuration(duration)
                    .start()
            }

            return AlphaAnimation(1f, 0f).apply {
                setDuration(duration)
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ply_flow_modal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val flowListener = pushDelegate.findFlowListener()
        val bottomSheet = view.findViewById<FrameLayout>(R.id.ply_bottom_sheet_container)
        scrimView = view.findViewById(R.id.ply_bottom_sheet_scrim)
        // Scrim and behavior are set up synchronously, while the presentation view is added later,
        // once the coroutine finishes.
        animateScrimIn()
        loadPresentation(flowListener, bottomSheet)
        configureBottomSheetBehavior(bottomSheet)
    }

    private fun animateScrimIn() {
        // No fade-in when a scrim is already present
        val hasExistingScrim = pushDelegate.hasExistingScrim()
        // When the delegate reports a scrim already present, this scrim keeps its layout-defined
        // visibility and alpha.
        if (hasExistingScrim) {
            return
        }
        scrimView?.let { scrim ->
            scrim.visibility = View.VISIBLE
            // Waits 300 ms, then fades to full opacity over 200 ms.
            scrim.animate()
                .alpha(1f)
                .setDuration(200)
                .setStartDelay(300)
                .start()
        }
    }

    private fun loadPresentation(flowListener: PLYFlowListener?, bottomSheet: FrameLayout) {
        // Runs in the view lifecycle scope, so it is cancelled if the view is destroyed; a
        // coroutine is needed because onPresentationRequest suspends.
        viewLifecycleOwner.lifecycleScope.launch {
            val presentation = presentation
            val restorationToken = arguments?.getString("viewToken")
            presentationView =
                if (presentation != null) {
                    // A CLIENT presentation is handed to PLYFlowManager with the sheet container's
                    // id, and no view is added here.
                    if (presentation.type == PLYPresentationType.CLIENT) {
                        PLYFlowManager.requestCustomScreen(bottomSheet.id, presentation, flowListener)
                        null
                    } else {
                        presentation.buildView(
                            requireContext(),
                            PLYPresentationDisplayMode.DEFAULT,
                            presentation.request,
                            restorationToken = restorationToken
                        )
                    }
                } else {
                    // With no preloaded presentation, the listener builds the view from the
                    // request; the result is null when no listener is found.
                    flowListener?.onPresentationRequest(requireContext(), request)
                }
            viewedEventState.applyTo(presentationView)
            // Index 0 puts the presentation beneath any other children of the sheet.
            presentationView?.let { bottomSheet.addView(it, 0) }
        }
    }

    private fun configureBottomSheetBehavior(bottomSheet: FrameLayout) {
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, a downward drag from expanded goes straight to hidden instead of
        // stopping at a collapsed height.
        behavior.skipCollapsed = true
        // Both flags follow isDismissible, so a non-dismissible sheet can neither be dragged nor
        // hidden.
        behavior.isHideable = isDismissible()
        behavior.isDraggable = isDismissible()

        // The cast requires the sheet's parent in the inflated layout to be a CoordinatorLayout.
        val lp = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        lp.behavior = behavior
        bottomSheet.layoutParams.height = computeHeightPx(resources.displayMetrics.heightPixels)

        // Clipping to the background outline makes the content follow the background's shape.
        bottomSheet.outlineProvider = ViewOutlineProvider.BACKGROUND
        bottomSheet.clipToOutline = true

        bottomSheet.requestLayout()

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Hiding the sheet removes the scrim and asks the delegate to dismiss the whole
                // container.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    scrimView?.visibility = View.GONE
                    pushDelegate.dismissContainer()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Negative offsets mean the sheet is moving below its resting position; for
                // example, an offset of -0.25 gives a scrim alpha of 0.75, and -1 gives 0.
                // Positive offsets leave the alpha unchanged.
                if (slideOffset < 0f) {
                    scrimView?.alpha = 1f - abs(slideOffset)
                }
            }
        })
    }

    /**
     * Step-stack operations are handled entirely by the delegate.
     */
    override fun getPushedStepCount(): Int = pushDelegate.getPushedStepCount()

    override fun pushStep(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.pushStep(presentation)
    }

    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()

    /**
     * Flow callbacks are passed upward to the listener found by the delegate and do nothing when
     * there is none.
     */
    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        pushDelegate.findFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    override fun onCloseRequested(all: Boolean) {
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }

    override suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView? {
        return pushDelegate.findFlowListener()?.onPresentationRequest(context, request)
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view passed here may still be null if the loading coroutine has not finished.
        viewedEventState.save(outState, presentationView)
    }
}
