/*
 * Shows a presentation view inside a full-screen fragment and handles closing it. `newInstance`
 * stores the presentation properties and the display-mode name in the fragment arguments.
 * `onViewCreated` reads them back and builds the view through `Fenteno.presentationView`, passing
 * a copy of the properties whose `onClose` is this fragment's own close lambda. The view is then
 * added to the `content` frame. When the presentation closes, that lambda clears `content` and
 * either calls the caller's `onClose` or navigates back.
 */
package io.fenteno.views.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.fenteno.R
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.views.parseColor

internal class PLYPresentationFragment: Fragment() {

    private lateinit var content: FrameLayout
    private lateinit var properties: PLYPresentationProperties
    private var paywallView: PLYPresentationView? = null
    /**
     * This is false when no view was created, for example when the arguments held no properties.
     */
    val isLoaded get() = paywallView?.isLoaded ?: false

    /**
     * A caller-supplied `onClose` replaces all navigation. Otherwise the lambda tries three steps
     * in order: the parent fragment's child back stack, then this fragment's own manager, then the
     * activity's back press. The Elvis binds before `>`, so a missing parent counts as an empty
     * stack.
     */
    private val onClose: () -> Unit = {
        content.removeAllViews()
        properties.onClose?.let {
            it.invoke()
        } ?: run {
            if (isAdded && parentFragment?.childFragmentManager?.backStackEntryCount ?: 0 > 0) {
                parentFragment?.childFragmentManager?.popBackStackImmediate()
            } else if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
                // `popBackStackImmediate` returns false when nothing was popped, so the activity
                // back press acts as the last fallback.
                val success = parentFragmentManager.popBackStackImmediate()
                if (!success)
                    activity?.onBackPressed()
            } else {
                activity?.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is needed for `onOptionsItemSelected` to receive the toolbar home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ply_fragment_template, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty listener consumes touches so they do not reach views behind this fragment.
        view.setOnClickListener {}
        content = view.findViewById(R.id.content)

        // The background is changed only when the arguments carry a `backgroundColor` string.
        arguments?.getString("backgroundColor")?.let { background ->
            content.setBackgroundColor(background.parseColor(-1))
        }
        // Keep the content above the navigation bar
        content.setOnApplyWindowInsetsListener { _, insets ->
            val bottomInset = insets.systemWindowInsetBottom
            // The bottom padding matches the navigation-bar inset. Turning off `clipToPadding`
            // still lets children draw into that padded area.
            content.setPaddingRelative(0, 0, 0, bottomInset)
            content.clipToPadding = false
            return@setOnApplyWindowInsetsListener insets
        }

        arguments?.let { args ->
            args.getParcelable<PLYPresentationProperties>("properties")?.let { props ->
                properties = props
                // A missing mode falls back to DEFAULT, while an unrecognised name makes `valueOf`
                // throw.
                val displayMode = arguments?.getString("displayMode") ?: PLYPresentationDisplayMode.DEFAULT.name
                paywallView =
                        if (PLYPresentationDisplayMode.valueOf(displayMode) == PLYPresentationDisplayMode.DEFAULT) {
                            // In DEFAULT mode the `displayMode` argument is omitted, so
                            // `presentationView` uses its own default. Both branches reuse the
                            // result handler of the properties already loaded by
                            // `PLYPresentationManager`, if any.
                            Fenteno.presentationView(
                                requireContext(),
                                properties = properties.copy(
                                    onClose = onClose
                                ),
                                resultHandler = PLYPresentationManager.getPropertiesLoaded()?.resultHandler
                            )
                        }
                        else {
                            Fenteno.presentationView(
                                requireContext(),
                                properties = properties.copy(
                                    onClose = onClose
                                ),
                                displayMode = PLYPresentationDisplayMode.valueOf(displayMode),
                                resultHandler = PLYPresentationManager.getPropertiesLoaded()?.resultHandler
                            )
                        }

                // This reports a failed load to the caller through `onLoaded(false)`, since there
                // is nothing to show.
                if (paywallView == null) {
                    properties.onLoaded?.invoke(false)
                }

                paywallView?.let {
                    content.addView(it)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The home button pops the back stack directly without running the close lambda, so
            // the caller's `onClose` is not called here.
            parentFragmentManager.popBackStack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun newInstance(presentationId: String?, placementId: String?, productId: String?, planId: String?, displayMode: PLYPresentationDisplayMode, ) =
            PLYPresentationFragment().apply {
                // `placementId` is passed before `presentationId`, matching the constructor's
                // order rather than this function's parameter order.
                arguments = bundleOf(
                    "properties" to PLYPresentationProperties(
                        placementId,
                        presentationId,
                        productId,
                        planId
                    ),
                    "displayMode" to displayMode.name
                )
            }

        fun newInstance(properties: PLYPresentationProperties, displayMode: PLYPresentationDisplayMode) =
            PLYPresentationFragment().apply {
                // The mode is stored by name so that `onViewCreated` can restore it with
                // `valueOf`.
                arguments = bundleOf(
                    "properties" to properties,
                    "displayMode" to displayMode.name
                )
            }
    }
}
