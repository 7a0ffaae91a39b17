/*
 * Runs a TV survey that asks why the user is cancelling a subscription. It lists seven localized
 * reasons in a vertical grid. Picking one publishes a CancellationReasonPublished event with the
 * reason's text and code, then reveals an explanation block whose OK button finishes the activity.
 * The subscription data is read from PLYSubscriptionsController when the view is created, and
 * reasons are added only after that read succeeds. Because of this order, a reason click cannot
 * reach the lateinit data before it is set.
 */
package io.fenteno.views.subscriptions.tv

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.px
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PLYSubscriptionCancellationTvFragment : Fragment() {

    /**
     * Resolved lazily through requireView, so it must first be touched after onCreateView has
     * returned the inflated view.
     */
    private val recyclerView by lazy {
        requireView().findViewById<VerticalGridView>(R.id.recyclerView)
    }

    /**
     * The callback receives a pair of the displayed reason text and its code.
     */
    private val adapter by lazy {
        ReasonAdapter { onClick(it) }
    }

    private lateinit var data: PLYSubscriptionData


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.ply_fragment_subscription_cancellation_tv,
            container,
            false
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the controller holds no data, the method returns before the adapter is attached, so
        // the grid stays empty and no reason can be clicked.
        this.data = PLYSubscriptionsController.data ?: return

        recyclerView.adapter = adapter
        // The order here must match getCode: index 0 is reason_1, index 1 is reason_2, and so on
        // up to index 6.
        adapter.list.addAll(
            arrayOf(
            getString(R.string.ply_cancel_survey_reason_1),
            getString(R.string.ply_cancel_survey_reason_2),
            getString(R.string.ply_cancel_survey_reason_3),
            getString(R.string.ply_cancel_survey_reason_4),
            getString(R.string.ply_cancel_survey_reason_5),
            getString(R.string.ply_cancel_survey_reason_6),
            getString(R.string.ply_cancel_survey_reason_7)))

        // The items were added to the list directly, so the adapter has to be told to redraw
        // everything.
        adapter.notifyDataSetChanged()

        // Give focus to the first reason once the list has been laid out
        lifecycleScope.launch {
            delay(500)
            recyclerView.requestFocus()
            // If no child has been laid out yet, getChildAt returns null and only the grid itself
            // takes focus.
            recyclerView.layoutManager?.getChildAt(0)?.requestFocus()
        }

    }

    /**
     * The pair's first value is the reason text and its second is the code.
     */
    private fun onClick(it: Pair<String, String>) {
        cancelSubscription(data.product, data.plan, data.data, it.first, it.second)
    }

    /**
     * If plan is null, the event carries a null vendorId. On the Amazon store, the three
     * explanation texts are swapped for Amazon-specific strings. On other stores, the texts from
     * the layout stay as they are.
     */
    private fun cancelSubscription(product: PLYProduct?, plan: PLYPlan?, sub: PLYSubscription, text: String, code: String) {

        PLYEventManager.newEvent(PLYEvent.CancellationReasonPublished(code, text, plan?.vendorId))

        if (PLYStoreManager.storeType == StoreType.AMAZON_APP_STORE) {
            view?.findViewById<TextView>(R.id.buttonCancelTitle)?.text = requireActivity().plyString(
                R.string.ply_unsubscribe_amazon_title
            )
            view?.findViewById<TextView>(R.id.buttonCancelContent)?.text = requireActivity().plyString(
                R.string.ply_unsubscribe_amazon_content
            )
            view?.findViewById<TextView>(R.id.buttonOk)?.text = requireActivity().plyString(
                R.string.ply_unsubscribe_amazon_button
            )
        }

        // Shows the explanation and moves D-pad focus to OK, so one more press finishes the
        // activity.
        view?.findViewById<ViewGroup>(R.id.explainBlock)?.isVisible = true
        view?.findViewById<TextView>(R.id.buttonOk)?.requestFocus()
        view?.findViewById<TextView>(R.id.buttonOk)?.setOnClickListener {
            requireActivity().supportFinishAfterTransition()
        }
    }

    class ReasonAdapter(val list: MutableList<String> = mutableListOf(), private val callback: (text:Pair<String,String>) -> Unit) : RecyclerView.Adapter<HolderReason>()
    {
        lateinit var data: PLYSubscriptionData

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderReason {
            return HolderReason(LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_cancel_reason, parent, false))
        }

        override fun onBindViewHolder(holder: HolderReason, position: Int) {
            holder.bind(list[position])
            // A focused row gets a white selectable background, black text and 8f.px() elevation.
            // Losing focus restores no background, the TV white text colour and zero elevation.
            holder.itemView.setOnFocusChangeListener { view, b ->
                if(b) {
                    holder.itemView.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                    (holder.itemView as TextView).setTextColor(Color.BLACK)
                    holder.itemView.elevation = 8f.px()
                }
                else {
                    holder.itemView.background = null
                    (holder.itemView as TextView).setTextColor(ResourcesCompat.getColor(holder.itemView.resources, R.color.ply_white_tv, null))
                    holder.itemView.elevation = 0f
                }
            }
            // The position is read when the click happens rather than captured at bind time, so
            // the text and code follow the row's current position.
            holder.itemView.setOnClickListener { callback(list[holder.bindingAdapterPosition] to getCode(holder.bindingAdapterPosition)) }

            // Binding the first row also asks for focus, on top of the delayed request in
            // onViewCreated.
            if (position == 0)
                holder.itemView.requestFocus()

        }

        /**
         * Maps a row position to a fixed code. For example, position 3 gives
         * "ply_cancel_survey_reason_4", and any position of 6 or more falls to
         * "ply_cancel_survey_reason_7".
         */
        private fun getCode(position: Int): String {
            return when (position) {
                0 -> "ply_cancel_survey_reason_1"
                1 -> "ply_cancel_survey_reason_2"
                2 -> "ply_cancel_survey_reason_3"
                3 -> "ply_cancel_survey_reason_4"
                4 -> "ply_cancel_survey_reason_5"
                5 -> "ply_cancel_survey_reason_6"
                else -> "ply_cancel_survey_reason_7"
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }

    class HolderReason(view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("SetTextI18n")
        fun bind(text: String) {
            // Rows must be focusable for D-pad navigation and for the focus listener to fire.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            (itemView as TextView).text = text
        }

    }

    /**
     * Pops the fragment's back stack entry when there is one. In PLYSubscriptionsActivity,
     * emptying the stack finishes the activity. With no entries, it falls back to the activity's
     * back handling.
     */
    fun close() {
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }
}
