/*
 * Shows a cancellation survey screen and sends the user on to the store's cancellation page once
 * they pick a reason. When the view is created, shared subscription data from
 * PLYSubscriptionsController is used if present. Otherwise the product is looked up by the
 * "productVendorId" argument inside the fragment's lifecycle coroutine, and the screen closes if
 * either the argument or the product is missing. displayContent loads the product icon and wires
 * seven reason rows to cancelSubscription. cancelSubscription first publishes the chosen reason as
 * an event, then either warns that the subscription belongs to another store or opens the
 * cancellation page.
 */
package io.fenteno.views.subscriptions

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.views.CoilImageLoader
import kotlinx.coroutines.launch

class PLYSubscriptionCancellationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ply_fragment_subscription_cancellation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared controller data is read once per view creation; when it is set, the content
        // is bound synchronously and no lookup happens.
        val data = PLYSubscriptionsController.data
        if (data == null) {
            // Callers that do not populate the controller must pass this argument, or the fragment
            // closes immediately.
            val productVendorId = arguments?.getString("productVendorId")
            if(productVendorId == null) {
                close()
                return
            }

            // lifecycleScope is cancelled when the fragment is destroyed, so a slow product lookup
            // cannot bind views after that point.
            lifecycleScope.launch {
                val product = Fenteno.product(productVendorId)
                if (product == null) {
                    close()
                    return@launch
                }

                // This path has no plan or subscription, so the published event carries a null
                // plan vendor id and the different-store dialog can never appear.
                displayContent(view, product, null, null)
            }

        } else {
            displayContent(view, data.product, data.plan, data.data)
        }
    }

    /**
     * Each listener captures the product, plan and subscription given to this call; the reason
     * text is read from the row at click time, not when the listener is bound.
     */
    fun displayContent(
        view: View,
        product: PLYProduct,
        plan: PLYPlan?,
        sub: PLYSubscription?
    ) {
        val image = view.findViewById<ImageView>(R.id.image)
        val url = product.icon?.url
        // Coil loads the icon asynchronously into the ImageView, so the rows are wired without
        // waiting for the image.
        CoilImageLoader.get(requireContext()).enqueue(
            ImageRequest.Builder(image.context)
                .data(url)
                .target(image)
                .build()
        )

        val reason1 = view.findViewById<TextView>(R.id.reason1)
        val reason2 = view.findViewById<TextView>(R.id.reason2)
        val reason3 = view.findViewById<TextView>(R.id.reason3)
        val reason4 = view.findViewById<TextView>(R.id.reason4)
        val reason5 = view.findViewById<TextView>(R.id.reason5)
        val reason6 = view.findViewById<TextView>(R.id.reason6)
        val reason7 = view.findViewById<TextView>(R.id.reason7)

        // Each row sends its visible text together with a fixed code; the codes run from
        // ply_cancel_survey_reason_1 to ply_cancel_survey_reason_7 in row order.
        reason1.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason1.text.toString(),
                "ply_cancel_survey_reason_1"
            )
        }
        reason2.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason2.text.toString(),
                "ply_cancel_survey_reason_2"
            )
        }
        reason3.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason3.text.toString(),
                "ply_cancel_survey_reason_3"
            )
        }
        reason4.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason4.text.toString(),
                "ply_cancel_survey_reason_4"
            )
        }
        reason5.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason5.text.toString(),
                "ply_cancel_survey_reason_5"
            )
        }
        reason6.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason6.text.toString(),
                "ply_cancel_survey_reason_6"
            )
        }
        reason7.setOnClickListener {
            cancelSubscription(
                product,
                plan,
                sub,
                reason7.text.toString(),
                "ply_cancel_survey_reason_7"
            )
        }
    }

    private fun cancelSubscription(
        product: PLYProduct,
        plan: PLYPlan?,
        sub: PLYSubscription?,
        text: String,
        code: String,
    ) {
        // The reason event is published before branching, so it is recorded even when the user
        // only gets the different-store warning.
        PLYEventManager.newEvent(PLYEvent.CancellationReasonPublished(code, text, plan?.vendorId))
        // The dialog appears only when the subscription has a store type that differs from the
        // current store; a null subscription or null store type goes straight to the cancellation
        // page.
        if (sub?.storeType != null && sub.storeType != PLYStoreManager.storeType) {
            AlertDialog.Builder(requireActivity())
                .setTitle(requireContext().plyString(R.string.ply_modal_change_plan_different_store_title))
                .setMessage(String.format(requireContext().plyString(R.string.ply_modal_change_plan_different_store_content), sub.storeType))
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } else {
            // The plan may be null here, for example when the content came from the argument
            // lookup.
            PLYStoreManager.openCancellationPage(requireActivity(), plan)
        }
    }

    /**
     * Pops this fragment when the parent manager has back-stack entries; otherwise it hands a back
     * press to the hosting activity.
     */
    fun close() {
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }
}
