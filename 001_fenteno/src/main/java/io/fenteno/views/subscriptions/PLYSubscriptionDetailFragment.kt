/*
 * Shows the detail screen for one active subscription and lets the user switch to another renewing
 * plan of the same product or open the cancellation screen. When the view is created, it reads the
 * subscription from PLYSubscriptionsController, fills the header, and builds one option row for
 * each eligible plan. Tapping a row that is not the current plan stores that row and plan, shows
 * the row's spinner and calls the inherited purchase. Purchase states return through observeState,
 * which hides the spinner and shows an alert whose callback reloads the user's subscriptions and
 * redraws both sections. PLYSubscriptionsController.data must be set before the view is created,
 * or the screen is left unset.
 */
package io.fenteno.views.subscriptions

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.PLYPurchaseFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PLYSubscriptionDetailFragment : PLYPurchaseFragment() {

    /**
     * Option row whose purchase is in progress; only this row's spinner and enabled state are
     * toggled.
     */
    var currentView: View? = null
    /**
     * Plan from the last tapped row, used by updateSubscription to pick the refreshed
     * subscription.
     */
    private var planToPurchase: PLYPlan? = null

    /**
     * Assigned in onViewCreated and replaced by updateSubscription; reading it before the first
     * assignment throws.
     */
    lateinit var data: PLYSubscriptionData

    /**
     * Resolved on first access through requireView, so it must only be read once the view exists.
     */
    private val buttonCancelSubscription: TextView by lazy {
        requireView().findViewById(R.id.buttonCancelSubscription)
    }

    private val layoutOptions: ViewGroup by lazy {
        requireView().findViewById(R.id.layoutOptions)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.ply_fragment_subscription_detail, container, false)

        return view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // With no subscription handed over, this returns before super.onViewCreated, the listeners
        // and the display calls run.
        data = PLYSubscriptionsController.data ?: return

        super.onViewCreated(view, savedInstanceState)

        // Returning true consumes every touch that reaches the root, so it is not passed on to the
        // views behind this fragment.
        view.setOnTouchListener { v, event ->
            return@setOnTouchListener true
        }

        PLYEventManager.newEvent(PLYEvent.SubscriptionDetailsViewed(data.product.vendorId))

        // Pads the scroll content by the top and bottom system window insets so the content stays
        // clear of the status and navigation bars.
        view.findViewById<ScrollView>(R.id.scrollContent).setOnApplyWindowInsetsListener { v, insets ->
            val statusBarHeight = insets.systemWindowInsetTop
            val navigationBarHeight = insets.systemWindowInsetBottom
            (v as? ScrollView)?.setPaddingRelative(0, statusBarHeight, 0, navigationBarHeight)
            insets
        }

        displayInfos()
        displayOptions()

        buttonCancelSubscription.setOnClickListener {
            PLYEventManager.newEvent(PLYEvent.SubscriptionCancelTapped(data.plan.vendorId))
            // Shows the cancellation screen in the cancellationFragment container on the back
            // stack and passes the current data under "data".
            parentFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.ply_slide_from_bottom, android.R.anim.fade_out,
                    android.R.anim.fade_in, R.anim.ply_slide_out_bottom
                )
                .addToBackStack(null)
                .replace(
                    R.id.cancellationFragment,
                    PLYSubscriptionCancellationFragment().apply {
                        arguments = bundleOf(
                            "data" to data
                        )
                    },
                    "Cancellation"
                )
                .commitAllowingStateLoss()
        }
    }

    private fun displayInfos() {
        requireView().findViewById<View>(R.id.subscriptionArrow).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
        requireView().findViewById<TextView>(R.id.subscriptionDescription).text = data.plan.name

        val productSubscription = data.data
        // cancelledAt is checked before nextRenewalAt, so a cancelled subscription that still has
        // a next renewal date gets the cancel pattern. If neither date is set, the text is empty.
        requireView().findViewById<TextView>(R.id.subscriptionRenewDate).text = productSubscription.getFormattedRenewalDate(requireContext())
            .let {
                when {
                    productSubscription.cancelledAt != null -> {
                        String.format(requireContext().plyString(R.string.ply_subscription_cancel_pattern), it)
                    }
                    productSubscription.nextRenewalAt != null -> {
                        String.format(requireContext().plyString(R.string.ply_subscription_renew_pattern), it)
                    }
                    else -> ""
                }
            }

        requireView().findViewById<ImageView>(R.id.subscriptionImage).apply {
            // A product without an icon passes a null URL to the request unchanged.
            val imageUrl = data.product.icon?.url
            val imageLoader = CoilImageLoader.get(requireContext())
            val request = ImageRequest.Builder(this.context)
                .data(imageUrl)
                .target(this)
                .build()
            imageLoader.enqueue(request)
        }
    }

    private fun displayPurchaseProgress() {
        currentView?.apply {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.INVISIBLE
            // Disabling the row makes its click listener ignore further taps until hideProgress
            // enables it again.
            isEnabled = false
        }
    }

    override fun hideProgress() {
        currentView?.apply {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.VISIBLE
            isEnabled = true
        }
    }

    override fun observeState(state: State) {
        when (state) {
            is State.ValidatePurchase -> {
                displayPurchaseProgress()
            }
            is State.PurchaseComplete -> {
                // The state can arrive after the fragment has been removed, and then no alert is
                // shown.
                if (!isAdded) return

                // Offer the authenticated success dialog only when a vendor user id is stored
                val message = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppSuccess {
                        updateSubscription()
                    }
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified {
                        updateSubscription()
                    }
                }
                // The spinner is hidden before the alert appears. The refresh runs only from the
                // alert's callback.
                hideProgress()
                displayAlert(message)
            }
            is State.PurchaseDeferred -> {
                // For a deferred purchase, it logs a validated receipt for the plan carried by the
                // state, without an offer or presentation.
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        planVendorId = state.planVendorId,
                        offerVendorId = null,
                        lastPurchasedActionPresentation = null
                    )
                )
                displayAlert(
                    PLYAlertMessage.InAppOptionChangedSuccess(data.data.getFormattedRenewalDate(requireContext())) {
                        // The alert callback can run after the fragment has been detached, so the
                        // refresh is skipped then.
                        if (isAdded) {
                            updateSubscription()
                        }
                    }
                )
                hideProgress()
            }
            else -> {
                super.observeState(state)
            }
        }
    }

    /**
     * Replaces data with the subscription that matches planToPurchase by id and base plan. If
     * there is no match, data stays as it was, but both sections are still redrawn.
     */
    private fun updateSubscription(): Job = lifecycleScope.launch {
        Fenteno.userSubscriptions()
            .find { it.plan.id == planToPurchase?.id && it.plan.sameBasePlan(planToPurchase?.basePlanId) }
            ?.let { data = it }

        displayInfos()
        displayOptions()
    }

    private fun displayOptions() {
        // Clears the old rows so that redrawing after updateSubscription does not duplicate
        // options.
        layoutOptions.removeAllViews()
        data.product.plans
            .filter {
                // Keeps only renewing subscription plans that have a store product.
                it.type == DistributionType.RENEWING_SUBSCRIPTION && it.storeProduct != null
            }
            .filter {
                // A plan with isVisible null counts as visible. A hidden plan is kept only when it
                // is the current plan.
                it.isVisible != false || it.id == data.plan.id
            }
            .forEach { plan ->
                val option = LayoutInflater.from(requireContext()).inflate(R.layout.ply_item_subscription_option, layoutOptions, false)
                option.findViewById<TextView>(R.id.optionTitle).text = plan.name
                option.findViewById<TextView>(R.id.optionPrice).text = plan.localizedFullPrice()

                // The current plan is matched by id and base plan. It gets the check mark and no
                // click handler.
                if (data.plan.id == plan.id && data.plan.sameBasePlan(plan.basePlanId)) {
                    option.findViewById<View>(R.id.optionCheck).visibility = View.VISIBLE
                } else {
                    option.findViewById<View>(R.id.optionCheck).visibility = View.GONE
                    option.setOnClickListener {
                        if (option.isEnabled) {
                            // Compare the new plan's level with the current plan's level:
                            // UPGRADE / DOWNGRADE / CROSSGRADE.
                            val newLevel = plan.level ?: 0
                            val oldLevel = data.plan.level ?: 0
                            // A missing level counts as 0. For example, current level 2 with a
                            // tapped plan of level null gives 0 < 2, so DOWNGRADE. Equal levels
                            // give CROSSGRADE.
                            val changeType = when {
                                newLevel > oldLevel -> "UPGRADE"
                                newLevel < oldLevel -> "DOWNGRADE"
                                else -> "CROSSGRADE"
                            }
                            PLYEventManager.newEvent(PLYEvent.SubscriptionPlanTapped(plan.vendorId, changeType))
                            // The row and plan are stored before the purchase starts, so
                            // observeState and updateSubscription can use them.
                            currentView = option
                            planToPurchase = plan
                            displayPurchaseProgress()
                            // The completion callback passed to purchase restores the row's
                            // spinner and enabled state.
                            purchase(plan) {
                                hideProgress()
                            }
                        }
                    }
                }
                layoutOptions.addView(option)
            }
    }

    override fun onDetach() {
        // Drops the row reference so that the detached view hierarchy is not kept alive.
        currentView = null
        super.onDetach()
    }
}
