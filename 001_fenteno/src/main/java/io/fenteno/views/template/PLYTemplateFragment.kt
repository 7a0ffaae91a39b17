/*
 * Hosts a presentation view in a fragment, built from arguments that the companion factories
 * bundle. onViewCreated reads the background colour, properties and display mode from those
 * arguments. It then builds the view through Fenteno.presentationView, with onClose swapped for
 * the fragment's own handler, and either adds the view to the content frame or reports
 * onLoaded(false). The close handler empties the frame, then defers to the caller's onClose or
 * pops the nearest back stack.
 */
package io.fenteno.views.template

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import io.fenteno.R
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.parseColor

class PLYTemplateFragment: Fragment() {

    private lateinit var content: FrameLayout
    /**
     * Assigned in onViewCreated only after properties are found in the arguments; onClose reads
     * it.
     */
    private lateinit var properties: PLYPresentationViewProperties
    private var paywallView: PLYTemplateView? = null
    /**
     * Stays false until a presentation view has been created.
     */
    val isLoaded get() = paywallView?.isLoaded ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ply_fragment_template, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fix click through template view
        view.setOnClickListener {  }
        content = view.findViewById(R.id.content)

        // The colour is applied only when the argument is present, with white passed to parseColor
        // as the fallback.
        arguments?.getString("backgroundColor")?.let {
            content.setBackgroundColor(parseColor(it, Color.WHITE))
        }

        // Pad the content by the bottom system window inset.
        content.setOnApplyWindowInsetsListener { _, insets ->
            val bars = insets.systemWindowInsetBottom
            // Only pad by the height of the bottom system bar
            content.setPaddingRelative(0, 0, 0, bars)
            // Lets children draw into the padded strip instead of being clipped at the inset.
            content.clipToPadding = false
            // The insets are returned unconsumed, so other listeners still see them.
            insets
        }

        // Without properties the method returns early, leaving paywallView null and the frame
        // empty.
        val properties = arguments?.getParcelable("properties") as PLYPresentationViewProperties? ?: run {
            return
        }
        this.properties = properties

        // A missing argument means DEFAULT; the stored name is turned back into the enum by
        // valueOf.
        val displayMode = arguments?.getString("displayMode")?.let { PLYPresentationDisplayMode.valueOf(it) } ?: PLYPresentationDisplayMode.DEFAULT

        // DEFAULT uses the overload without a display mode. Both branches pass a copy whose
        // onClose routes closing through this fragment, and a result handler that may be null.
        paywallView = if (displayMode == PLYPresentationDisplayMode.DEFAULT) {
            Fenteno.presentationView(requireContext(), properties = properties.copy(onClose = onClose), PLYPresentationManager.propertiesLoaded?.resultHandler)
        } else {
            Fenteno.presentationView(
                requireContext(),
                properties = properties.copy(onClose = onClose),
                displayMode,
                PLYPresentationManager.propertiesLoaded?.resultHandler
            )
        }
        // With no view created, failure is reported once through onLoaded(false) and nothing is
        // added.
        if (paywallView == null) properties.onLoaded?.invoke(false)
        else content.addView(paywallView)
    }

    /**
     * The caller's onClose suppresses the fallback whenever it is set, because invoke returns Unit
     * and not null. The back-stack fallback runs only when no onClose was given.
     */
    private val onClose: () -> Unit = {
        content.removeAllViews()
        properties.onClose?.invoke() ?:  run {
            // A parent fragment's child stack is preferred, for when this fragment is nested.
            if (isAdded && parentFragment?.childFragmentManager?.backStackEntryCount ?: 0 > 0) {
                parentFragment?.childFragmentManager?.popBackStackImmediate()
            } else if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
                // If nothing was popped, the activity's back press is used instead.
                if (!parentFragmentManager.popBackStackImmediate())
                    activity?.onBackPressed()
            } else
                activity?.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // close your fragment here
                parentFragmentManager.popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * The display mode is stored by name, which is what onViewCreated decodes with valueOf.
         */
        fun newInstance(presentationId: String?, placementId: String?, productId: String?, planId: String?, displayMode: PLYPresentationDisplayMode) =
            PLYTemplateFragment().apply {
                arguments = bundleOf("properties" to PLYPresentationViewProperties(placementId, presentationId, productId, planId),
                    "displayMode" to displayMode.name)
            }

        fun newInstance(properties: PLYPresentationViewProperties, displayMode: PLYPresentationDisplayMode) =
            PLYTemplateFragment().apply {
                arguments = bundleOf("properties" to properties,
                    "displayMode" to displayMode.name)
            }
    }

}
