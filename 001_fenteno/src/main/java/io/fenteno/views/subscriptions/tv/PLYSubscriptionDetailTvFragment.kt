/*
 * Shows the user's current subscription on a TV screen and lets them switch to another renewing
 * plan of the same product or go on to cancel it. On view creation the fragment reads the selected
 * subscription from PLYSubscriptionsController, fills the header and hands the data to
 * DetailAdapter, which lists the plans followed by one cancel row. Choosing a plan logs an
 * upgrade, downgrade or crossgrade event, shows a spinner in that row and starts the purchase
 * inherited from PLYPurchaseFragment. Purchase states come back through observeState; after
 * success the user's subscriptions are fetched again and the rows rebuilt, as they also are on
 * each resume.
 */
package io.fenteno.views.subscriptions.tv

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.R
import io.fenteno.common.isTV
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
import io.fenteno.views.px
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The header, the option grid and the purchase flow all share the data field, which is set once in
 * onViewCreated and replaced only by updateSubscription.
 */
class PLYSubscriptionDetailTvFragment : PLYPurchaseFragment() {

    /**
     * Resolved through requireView on first use, so it must not be read before the view exists;
     * the first read is in onViewCreated.
     */
    private val recyclerView: VerticalGridView by lazy {
        requireView().findViewById(R.id.verticalGridView)
    }
    /**
     * Row of the plan whose purchase is running; the progress methods change only this row, and
     * onDetach clears it.
     */
    var currentView: View? = null
    /**
     * Reading this before onViewCreated assigns it throws, which is why onResume checks
     * isInitialized first.
     */
    lateinit var data: PLYSubscriptionData
    /**
     * Kept so updateSubscription can find the refreshed subscription whose plan id matches the
     * plan that was bought.
     */
    private var planToPurchase: PLYPlan? = null

    /**
     * The two callbacks send the cancel row to onCancel and a plan row, with its view, to
     * onPlanClicked.
     */
    private val adapter by lazy {
        DetailAdapter(callbackCancel = {
            onCancel()
        }, callbackClick = {
            onPlanClicked(it.first, it.second)
        })
    }

    private fun onPlanClicked(
        plan: PLYPlan,
        view : View
    ) {
        // A missing level counts as 0. For example, plan level 2 against a current level of null
        // gives 2 > 0, so UPGRADE; two null levels give CROSSGRADE.
        val planLevel = plan.level ?: 0
        val currentLevel = data.plan.level ?: 0

        val upgradeType = if (planLevel > currentLevel) "UPGRADE" else if (planLevel < currentLevel) "DOWNGRADE" else "CROSSGRADE"

        PLYEventManager.newEvent(
            PLYEvent.SubscriptionPlanTapped(
                plan.vendorId,
                upgradeType
            )
        )

        // Both are stored before the purchase starts so the progress methods and
        // updateSubscription refer to the tapped row and plan.
        currentView = view
        planToPurchase = plan
        (displayPurchaseProgress())
        // Only a cancelled purchase hides progress here; every other outcome arrives later through
        // observeState.
        purchase(plan, onCancelled = {
            hideProgress()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.ply_fragment_tv_subscription_detail,
            container, false
        )
    }

    /**
     * The root's touch listener never calls performClick, which is what the lint warning is about.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no selected subscription the method returns before super.onViewCreated, data stays
        // unset, and the grid gets no adapter.
        data = PLYSubscriptionsController.data ?: return
        super.onViewCreated(view, savedInstanceState)

        // Returning true consumes every touch that reaches the root, so those touches go no
        // further.
        view.setOnTouchListener { _, _ -> true }

        onSubscriptionSelected(data)
        view.requestFocus()

        // Given to the adapter before it is attached because plan rows read it for the check mark;
        // the plan list itself is filled by displayOptions from onResume.
        adapter.data = data
        recyclerView.adapter = adapter

        PLYEventManager.newEvent(
            PLYEvent.SubscriptionDetailsViewed(
                data.product.vendorId
            )
        )
    }

    /**
     * Fills the header: plan name, a renewal or cancellation line, and the product icon.
     */
    private fun onSubscriptionSelected(data: PLYSubscriptionData){
        view?.findViewById<TextView>(R.id.subscriptionDescription)?.text = data.plan.name

        val date: String = data.data.getFormattedRenewalDate(requireContext())

        // A cancellation date takes precedence over a renewal date; both patterns receive the same
        // formatted date, and with neither set the line is empty.
        view?.findViewById<TextView>(R.id.subscriptionRenewDate)?.text =
            if (data.data.cancelledAt != null) {
                val pattern = requireContext().plyString(R.string.ply_subscription_cancel_pattern)
                String.format(pattern, date)
            } else if (data.data.nextRenewalAt != null) {
                val pattern = requireContext().plyString(R.string.ply_subscription_renew_pattern)
                String.format(pattern, date)
            } else {
                ""
            }

        // The icon URL may be null and is handed to Coil as it is; the request is built with the
        // ImageView's own context.
        view?.findViewById<ImageView>(R.id.imageSubscription)?.let {
            val icon = data.product.icon

            CoilImageLoader.get(requireContext())
                .enqueue(
                    ImageRequest.Builder(it.context)
                        .data(icon?.url)
                        .target(it)
                        .build()
                )
        }
    }

    /**
     * On TV, focus is taken off the whole fragment before the subscriptions screen opens, so no
     * row here keeps focus behind it; onResume gives focus back to the rows.
     */
    private fun onCancel(){
        if (isAdded && requireContext().isTV()) {
            view?.isFocusable = false
            view?.isFocusableInTouchMode = false
            val rootView = view as ViewGroup
            rootView.descendantFocusability =
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        PLYEventManager.newEvent(
            PLYEvent.SubscriptionCancelTapped(
                data.plan.vendorId
            )
        )
        // Opens PLYSubscriptionsActivity with the argument 1.
        val intent = PLYSubscriptionsActivity.newIntent(requireContext(), 1)
        startActivity(intent)
    }

    /**
     * Keeps the details INVISIBLE so the row keeps its size while the spinner shows; disabling the
     * row makes its click listener ignore further taps, so no second purchase starts from it.
     */
    private fun displayPurchaseProgress() {
        currentView?.findViewById<View>(R.id.progressBar)?.visibility =
            View.VISIBLE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility =
            View.INVISIBLE
        currentView?.isEnabled = false
    }

    /**
     * Reverses displayPurchaseProgress; the spinner is GONE rather than INVISIBLE, so it takes no
     * space.
     */
    override fun hideProgress() {
        currentView?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        currentView?.findViewById<View>(R.id.layoutOptionDetail)?.visibility = View.VISIBLE
        currentView?.isEnabled = true
    }

    /**
     * Progress is hidden first for every state, and only ValidatePurchase turns it back on.
     */
    override fun observeState(state: State) {
        hideProgress()
        when (state) {
            is State.ValidatePurchase -> {
                displayPurchaseProgress()
            }
            is State.PurchaseComplete -> {
                // Once detached, no alert is shown and no refresh is started.
                if (!isAdded) return // Fragment is not attached
                // A null vendor user id selects the unauthenticated success message; both messages
                // refresh the subscription through their callback.
                val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppSuccess {
                        updateSubscription()
                    }
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified {
                        updateSubscription()
                    }
                }
                displayAlert(alertMessage)
            }
            is State.PurchaseDeferred -> {
                // A deferred change is logged as validated with only the plan vendor id, and the
                // message shows the renewal date of the data held so far, which has not been
                // refreshed yet.
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        state.planVendorId,
                        null,
                        null
                    )
                )
                displayAlert(
                    PLYAlertMessage.InAppOptionChangedSuccess(
                        data.data.getFormattedRenewalDate(
                            requireContext()
                        )
                    ) {
                        if (!isAdded) return@InAppOptionChangedSuccess
                        updateSubscription()
                    }
                )
            }
            else -> {
                super.observeState(state)
            }
        }
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the fragment. If no returned subscription
     * matches planToPurchase, the screen keeps its old data and rows.
     */
    private fun updateSubscription() = lifecycleScope.launch {
        val userSubscriptionsData = Fenteno.userSubscriptions()
        val newData = userSubscriptionsData.find { it.plan.id == planToPurchase?.id }
        if (newData != null) {
            data = newData
            adapter.data = data
            displayOptions()
        }
    }

    /**
     * Lists only renewing plans that have a store product. A plan whose isVisible is false is
     * still listed when it is the current plan, so the check mark stays visible; a null isVisible
     * counts as visible.
     */
    private fun displayOptions() {
        adapter.list.clear()
        adapter.list.addAll(
            data.product.plans.filter {
                it.type == DistributionType.RENEWING_SUBSCRIPTION && it.storeProduct != null && (it.isVisible != false || it.id == data.plan.id)
            }
        )
        // The whole list is replaced, so every row is rebound.
        adapter.notifyDataSetChanged()

        // Waits 250 ms after the rebind, then focuses the first laid-out child; if the grid has no
        // child yet, nothing gets focus.
        lifecycleScope.launch {
            delay(250)
            recyclerView.layoutManager?.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Drops the row reference so progress calls after detach change nothing.
     */
    override fun onDetach() {
        currentView = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Back from the subscriptions screen that onCancel opened: its rows take focus again.
        (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS

        // Rebuilds the option list on every resume, including the first, so it also refreshes
        // after returning from another screen; without a subscription there is nothing to list.
        if (::data.isInitialized) displayOptions()
    }

    /**
     * Holder for the trailing cancel row.
     */
    class ButtonItem(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }
    }

    /**
     * Positions 0 to list.size - 1 are plans and position list.size is the cancel row. For
     * example, three plans give four items, with the button at position 3; an empty list shows
     * only the button.
     */
    class DetailAdapter(
        val list: MutableList<PLYPlan> = mutableListOf(),
        private val callbackCancel: () -> Unit,
        private val callbackClick: (Pair<PLYPlan, View>) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Must be set before any plan row binds, because binding reads it for the check mark.
         */
        lateinit var data: PLYSubscriptionData

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // The else branch covers view types other than the two constants; getItemViewType
            // returns only those two.
            return when (viewType) {
                TYPE_ITEM -> HolderDetailItem(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ply_item_subscription_option_tv,
                        parent,
                        false
                    )
                )

                TYPE_BUTTON -> ButtonItem(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ply_item_subscription_button_cancel_tv,
                        parent,
                        false
                    )
                )

                else -> HolderDetailItem(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ply_item_subscription_option_tv,
                        parent,
                        false
                    )
                )
            }
        }

        companion object {
            const val TYPE_ITEM = 0
            const val TYPE_BUTTON = 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == list.size) TYPE_BUTTON
            else TYPE_ITEM
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            when (holder) {
                is HolderDetailItem -> {
                    val item = list[position]
                    holder.bind(data, item)
                    // A row disabled by displayPurchaseProgress ignores clicks.
                    holder.itemView.setOnClickListener {
                        if (holder.itemView.isEnabled)
                            callbackClick(Pair(item, holder.itemView))
                    }

                    // A focused row turns white with black text, grows to 105% and rises by 8 dp
                    // of elevation; losing focus restores the normal look.
                    holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            holder.itemView.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                            holder.itemView.findViewById<TextView>(R.id.optionTitle)
                                .setTextColor(Color.BLACK)
                            holder.itemView.findViewById<TextView>(R.id.optionPrice)
                                .setTextColor(Color.BLACK)
                            holder.itemView.animate()
                                .scaleX(1.05f)
                                .scaleY(1.05f)
                                .start()

                            holder.itemView.elevation = 8f.px()
                        } else {
                            holder.itemView.background = null
                            holder.itemView.findViewById<TextView>(R.id.optionTitle)
                                .setTextColor(
                                    ResourcesCompat.getColor(
                                        holder.itemView.context.resources,
                                        R.color.ply_white_tv,
                                        null
                                    )
                                )
                            holder.itemView.findViewById<TextView>(R.id.optionPrice)
                                .setTextColor(
                                    ResourcesCompat.getColor(
                                        holder.itemView.context.resources,
                                        R.color.ply_white_tv,
                                        null
                                    )
                                )
                            holder.itemView.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .start()

                            holder.itemView.elevation = 0f
                        }
                    }

                    // Each bind of position 0 requests focus, so the first plan takes focus
                    // whenever it is rebound.
                    if (position == 0) {
                        holder.itemView.requestFocus()
                    }
                }

                is ButtonItem -> {
                    holder.bind()
                    holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            holder.itemView.animate()
                                .scaleX(1.05f)
                                .scaleY(1.05f)
                                .start()
                        } else {
                            holder.itemView.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .start()
                        }
                    }
                    // The button drops its own focusability before the callback, and onCancel then
                    // blocks focus for the whole fragment on TV.
                    holder.itemView.setOnClickListener {
                        holder.itemView.isFocusable = false
                        holder.itemView.isFocusableInTouchMode = false

                        callbackCancel()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size + 1
        }
    }

    /**
     * Holder for one plan row; the check mark shows only on the row whose plan id equals the
     * current subscription's plan id.
     */
    class HolderDetailItem(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(data: PLYSubscriptionData, plan: PLYPlan) {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true

            itemView.findViewById<TextView>(R.id.optionTitle).text = plan.name
            itemView.findViewById<TextView>(R.id.optionPrice).text = plan.localizedFullPrice()
            itemView.findViewById<View>(R.id.optionCheck).visibility =
                if (data.plan.id == plan.id) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }
}
