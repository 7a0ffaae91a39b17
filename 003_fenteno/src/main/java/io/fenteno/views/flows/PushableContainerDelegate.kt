package io.fenteno.views.flows

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.fenteno.R
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowBottomSheetFragment
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.flows.fragments.PLYFlowParentFragment

/**
 * Handles push-step navigation, pop-step, and dismiss for container
 * fragments.
 */
internal class PushableContainerDelegate(private val fragment: Fragment) {

    /** Returns the number of pushed steps in the internal FragmentManager. */
    fun getPushedStepCount(): Int = fragment.childFragmentManager.backStackEntryCount

    /** Pushes a new step view into the internal FragmentManager with a horizontal slide transition. */
    fun pushStep(presentation: PLYPresentationBase.Loaded) {
        val fragmentToAdd = PLYFlowBasicFragment.newInstance(
            presentation
        )

        // The four animations are enter, exit, pop-enter and pop-exit, so popping slides the step
        // back out to the right. The back-stack name uses the step id, or the current time when
        // there is none.
        fragment.childFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.ply_slide_from_right,
            R.anim.ply_slide_out_to_left,
            R.anim.ply_slide_from_left,
            R.anim.ply_slide_out_to_right
        ).add(R.id.ply_push_container, fragmentToAdd)
            .addToBackStack("pushed_${presentation.flow?.stepId ?: System.currentTimeMillis()}")
            .commit()
    }

    /**
     * Pops the top pushed step. Returns `false` when there is nothing to pop.
     */
    fun popPushedStep(): Boolean {
        // With no pushed entries the top step is the container itself, and the caller must handle
        // it.
        if (getPushedStepCount() == 0) return false
        // Use async `popBackStack` rather than `popBackStackImmediate`.
        fragment.childFragmentManager.popBackStack()
        // True means the pop was only scheduled: the count drops once the transaction runs.
        return true
    }

    /** Returns true if a scrim container fragment already exists in the parent's FragmentManager. */
    fun hasExistingScrim(): Boolean {
        val parentFm = fragment.parentFragment?.childFragmentManager ?: return false
        return parentFm.fragments.any {
            // This container is skipped so it never counts as its own scrim.
            it !== fragment && (it is PLYFlowBottomSheetFragment || it is PLYFlowDialogFragment)
        }
    }

    /** Dismisses this container and pops all pending flow steps. */
    fun dismissContainer() {
        val pushCount = getPushedStepCount()
        // For example, 2 pushed steps give 3 steps removed from the flow manager.
        val totalToPop = pushCount + 1 // pushed steps + the current container step

        PLYFlowManager.popSteps(totalToPop)

        // Immediate pops are not allowed once state is saved. A null name with INCLUSIVE clears
        // every pushed entry.
        if (pushCount > 0 && !fragment.childFragmentManager.isStateSaved) {
            fragment.childFragmentManager.popBackStackImmediate(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        val parentFm = fragment.parentFragment?.childFragmentManager
        // Popping the parent's back stack removes this container. With no entry there, the parent
        // listener closes the flow instead.
        if (parentFm != null && parentFm.backStackEntryCount > 0) {
            parentFm.popBackStack()
        } else {
            (fragment.parentFragment as? PLYFlowListener)?.onCloseRequested(false)
        }
    }

    /** Locates the [PLYFlowListener] via parent fragment or activity. */
    fun findFlowListener(): PLYFlowListener? = fragment.parentFragment as? PLYFlowListener
        ?: fragment.activity?.supportFragmentManager?.fragments
            ?.filterIsInstance<PLYFlowParentFragment>()
            ?.firstOrNull() as PLYFlowListener?
}
