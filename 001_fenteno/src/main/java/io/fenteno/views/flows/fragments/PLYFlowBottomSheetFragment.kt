/*
 * Hosts a flow presentation in a bottom sheet inside a coordinator layout, sized to a fraction of
 * the screen height. When the view is created, it fades in a scrim unless a sibling sheet or
 * dialog fragment already exists, then builds or requests the presentation view asynchronously and
 * configures the sheet behavior. Hiding the sheet dispatches a back press to dismiss the fragment.
 * An exit that uses the slide-out animation is played by animating the container and scrim
 * directly. Subclasses decide whether the sheet can be dragged and hidden, and they supply the
 * default height.
 */
package io.fenteno.views.flows.fragments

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
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYPresentationType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

abstract class PLYFlowBottomSheetFragment : Fragment() {
    protected val presentation: PLYPresentation? by lazy {
        arguments?.getParcelable<PLYPresentation>("presentation")
    }
    protected val properties: PLYPresentationProperties? by lazy {
        arguments?.getParcelable<PLYPresentationProperties>("properties")
    }
    protected var presentationView: PLYPresentationView? = null
    abstract val isDismissible: Boolean
    protected abstract val defaultHeightRatio: Float

    var scrimView: View? = null

    /**
     * Bundle.getFloat returns 0 for a missing key, so takeIf sends missing, zero and negative
     * values to defaultHeightRatio, while values above 1 are clamped; 1.5 becomes 1.0.
     */
    protected val heightRatio: Float by lazy {
        arguments?.getFloat("height")
            ?.takeIf { it > 0f }
            ?.coerceIn(0f, 1f)
            ?: defaultHeightRatio
    }

    override fun onStop() {
        super.onStop()
        // The purge runs only when the fragment is being removed, so a plain stop, such as
        // backgrounding, keeps the view model state.
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // The returned alpha animation has the same duration as the container slide and the scrim
        // fade. The container slides down by its own height while the view fades.
        return if (!enter && nextAnim == R.anim.ply_slide_out_bottom) {
            val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

            scrimView?.animate()?.alpha(0f)?.setDuration(duration)?.start()
            view?.findViewById<View>(R.id.ply_bottom_sheet_container)?.let { container ->
                container.animate()
                    .translationY(container.height.toFloat())
                    .setDuration(duration)
                    .start()
            }

            AlphaAnimation(1f, 0f).apply { this.duration = duration }
        } else super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ply_flow_modal_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val flowListener = findFlowListener()
        val bottomSheet = view.findViewById<FrameLayout>(R.id.ply_bottom_sheet_container)
        scrimView = view.findViewById(R.id.ply_bottom_sheet_scrim)

        animateScrimIn()
        loadPresentation(flowListener, bottomSheet)
        configureBottomSheetBehavior(bottomSheet)
    }

    private fun animateScrimIn() {
        // This stops stacked sheets or dialogs from adding a second scrim over the first.
        if (hasExistingScrim()) return

        scrimView?.let { scrim ->
            scrim.visibility = View.VISIBLE
            scrim.animate().alpha(1f).setDuration(200).setStartDelay(300).start()
        }
    }

    private fun hasExistingScrim(): Boolean {
        return parentFragment?.childFragmentManager?.fragments?.any {
            // The identity check excludes this fragment. With no parent fragment, the null chain
            // yields false.
            it !== this && (it is PLYFlowBottomSheetFragment || it is PLYFlowDialogFragment)
        } == true
    }

    private fun loadPresentation(flowListener: PLYFlowListener?, bottomSheet: FrameLayout) {
        // The work runs in the view lifecycle scope, so it is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            val presentation = presentation
            // Non-client presentations build their own view. Client presentations are handed to
            // PLYFlowManager with the container id, and nothing is added here. Without a
            // presentation, the listener builds a view from properties.
            presentationView = when {
                presentation != null && presentation.type != PLYPresentationType.CLIENT -> {
                    presentation.buildView(requireContext(), presentation.properties)
                }
                presentation != null -> {
                    PLYFlowManager.requestCustomScreen(
                        bottomSheet.id,
                        presentation,
                        flowListener
                    )
                    null
                }
                flowListener != null -> {
                    flowListener.onPresentationRequest(requireContext(), properties)
                }
                else -> null
            }
            presentationView?.let { bottomSheet.addView(it) }
        }
    }

    private fun configureBottomSheetBehavior(bottomSheet: FrameLayout) {
        BottomSheetBehavior.from(bottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
            // A non-dismissible sheet cannot be hidden or dragged, so gestures never reach
            // STATE_HIDDEN.
            isHideable = isDismissible
            isDraggable = isDismissible
        }.also { behavior ->
            (bottomSheet.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior

            // For example, a 2000 px screen with a ratio of 0.9 gives 1800 px, and toInt truncates
            // any fraction.
            bottomSheet.layoutParams.height = (resources.displayMetrics.heightPixels * heightRatio).toInt()
            // Clipping to the background outline makes the content follow the background's shape,
            // such as rounded corners.
            bottomSheet.outlineProvider = ViewOutlineProvider.BACKGROUND
            bottomSheet.clipToOutline = true
            bottomSheet.requestLayout()

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // Dispatch a back press to dismiss this fragment
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        scrimView?.visibility = View.GONE
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Negative offsets mean the sheet is moving toward hidden, so the scrim alpha
                    // follows the drag; an offset of -0.25 gives an alpha of 0.75.
                    if (slideOffset < 0) {
                        scrimView?.alpha = 1 + slideOffset
                    }
                }
            })
        }
    }

    /**
     * The parent fragment is used if it is a listener. Otherwise the first PLYFlowParentFragment
     * among the activity's top-level fragments is used, and null is returned if there is neither.
     */
    protected fun findFlowListener(): PLYFlowListener? =
        parentFragment as? PLYFlowListener ?: activity?.supportFragmentManager?.fragments
            ?.filterIsInstance<PLYFlowParentFragment>()?.firstOrNull()
}
