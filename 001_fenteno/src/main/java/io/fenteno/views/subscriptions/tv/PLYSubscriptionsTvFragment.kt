/*
 * Shows the user's current subscriptions on a TV screen as a vertical grid (a header row, then one
 * row per subscription) beside a detail panel for the focused row. reload fetches the
 * subscriptions in a coroutine, fills the adapter and shows the first one in the panel. If there
 * are none, it shows the restore button and the empty label instead. Focusing a row updates the
 * panel through callbackSelected, and clicking a row opens PLYSubscriptionsActivity. Reloads
 * happen on first view creation when the back stack is empty, whenever the back stack count
 * changes to exactly one, and after a restoration completes.
 */
package io.fenteno.views.subscriptions.tv

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import coil3.request.ImageRequest
import coil3.request.target

import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.px
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.subscriptions.PLYSubscriptionsController

import kotlinx.coroutines.launch

class PLYSubscriptionsTvFragment : PLYPurchaseFragment() {

    /**
     * Built lazily so both callbacks can call back into this fragment; focus events go to
     * onSubscriptionSelected and clicks go to onSubscriptionClicked.
     */
    private val adapter by lazy {
        Adapter(
            callbackSelected = { onSubscriptionSelected(it) },
            callbackClick = { onSubscriptionClicked(it) }
        )
    }

    /**
     * Rows of the grid. Header maps to view type 0 and Item to view type 1 in the adapter.
     */
    sealed class List {
        class Header(val title: String): List()
        class Item(val item: PLYSubscriptionData): List()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and removed in onDetach, so the listener only runs while the fragment is
        // attached.
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDetach() {
        super.onDetach()
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.ply_fragment_tv_subscriptions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<VerticalGridView>(R.id.recyclerView).apply {
            this.adapter = this@PLYSubscriptionsTvFragment.adapter
        }
        requireView().findViewById<View>(R.id.buttonRestore).apply {
            setOnClickListener {
                PLYEventManager.newEvent(PLYEvent.RestoreStarted())
                PLYManager.restorePurchases(false)
            }
        }
        PLYEventManager.newEvent(PLYEvent.SubscriptionListViewed())
        // The first load happens here only when the parent back stack is empty; otherwise
        // backStackListener reloads once the count changes to exactly one.
        if (parentFragmentManager.backStackEntryCount == 0) {
            reload()
        }
    }

    fun close() {
        // Pops a back stack entry if there is one; otherwise it leaves the screen through the
        // activity's back handling.
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }

    /**
     * A finished restore can change the subscription list, so the list is rebuilt. Every other
     * state goes to the base class.
     */
    override fun observeState(state: State) {
        when (state) {
            is State.RestorationComplete -> reload()
            else -> super.observeState(state)
        }
    }

    private fun reload() = lifecycleScope.launch {
        val currentSubs = Fenteno.userSubscriptions()
        // The fragment may have been detached while userSubscriptions suspended, and requireView
        // below would then throw.
        if (!isAdded) return@launch

        val buttonRestore =  requireView().findViewById<View>(R.id.buttonRestore)
        if (currentSubs.isNotEmpty()) {
            // The header comes first and the items follow. For example, two subscriptions give
            // [Header, Item, Item], so the items sit at positions 1 and 2.
            val list = mutableListOf<List>(
                List.Header(requireContext().plyString(R.string.ply_subscriptions_active_group_title))
            )
            list.addAll(currentSubs.map { List.Item(it) })
            adapter.apply {
                this.list.clear()
                this.list.addAll(list)
                notifyDataSetChanged()
            }
            // Fills the detail panel right away rather than waiting for a focus event on the first
            // row.
            currentSubs.firstOrNull()?.let {
                onSubscriptionSelected(it)
            }
            buttonRestore.visibility = View.GONE
            // Focus is also switched off so D-pad navigation does not try to land on the hidden
            // button.
            buttonRestore.isFocusable = false
            buttonRestore.isFocusableInTouchMode = false

            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.GONE
        } else {
            buttonRestore.visibility = View.VISIBLE
            buttonRestore.isFocusable = true
            buttonRestore.isFocusableInTouchMode = true
            // With no subscriptions, the restore button is the only control, so it takes focus.
            buttonRestore.requestFocus()

            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.VISIBLE
        }
    }

    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // The listener belongs to the parent FragmentManager and can fire when this fragment is
        // not added, when requireView would fail.
        if (!isAdded) return@OnBackStackChangedListener
        if (parentFragmentManager.backStackEntryCount == 1) {
            reload()
        }
    }

    class Adapter(
        val list: MutableList<List> = mutableListOf(),
        private val callbackSelected: (PLYSubscriptionData) -> Unit,
        private val callbackClick: (PLYSubscriptionData) -> Unit
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * viewType 0 inflates the header layout. HolderHeader casts its root to TextView, so that
         * layout's root must be a TextView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0)
                HolderHeader(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.ply_item_subscription_list_header_tv, parent, false)
                )
            else
                HolderItem(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.ply_item_subscription_list_tv, parent, false)
                )

        override fun getItemCount(): Int = list.count()

        override fun getItemViewType(position: Int): Int
                = if (list[position] is List.Header) 0
                    else 1

        /**
         * Listeners are set again on every bind, so a recycled view always captures the data for
         * its current position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HolderItem) {
                val data = (list[position] as List.Item).item

                holder.bind(data)
                holder.itemView.setOnClickListener { callbackClick(data) }
                // On focus gain the row gets a highlight background, a black title, a 1.05 scale
                // and an 8 px-converted elevation, and the detail panel is updated. On focus loss
                // each of these is undone.
                holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        holder.itemView.setBackgroundResource(R.drawable.ply_background_white_selectable_tv)
                        holder.itemView.findViewById<TextView>(R.id.subscriptionTitle).setTextColor(Color.BLACK)
                        holder.itemView.animate().scaleX(1.05F).scaleY(1.05F).start()
                        holder.itemView.elevation = 8.px().toFloat()
                        callbackSelected(data)
                    } else {
                        holder.itemView.background = null
                        holder.itemView.findViewById<TextView>(R.id.subscriptionTitle).setTextColor(
                            ResourcesCompat.getColor(
                                holder.itemView.context.resources,
                                R.color.ply_white_tv,
                                null
                            )
                        )
                        holder.itemView.animate().scaleX(1.0F).scaleY(1.0F).start()
                        holder.itemView.elevation = 0F
                    }
                }
                // Position 0 is always the header, so position 1 is the first subscription and
                // takes initial focus when it is bound.
                if (position == 1) {
                    holder.itemView.requestFocus()
                }
            } else if (holder is HolderHeader) {
                holder.bind((list[position] as List.Header).title)
            }
        }
    }

    class HolderHeader(view: View): RecyclerView.ViewHolder(view) {
        fun bind(title: String) {
            (itemView as TextView).text = title
        }
    }

    class HolderItem(view: View): RecyclerView.ViewHolder(view) {
        fun bind(data: PLYSubscriptionData) {
            // Lets the row take D-pad focus, which drives both the highlight and the panel
            // updates.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
        }
    }

    private fun onSubscriptionClicked(data: PLYSubscriptionData) {
        // The chosen subscription is handed over through the shared
        // PLYSubscriptionsController.data, set before the activity starts; the intent is built
        // only from the context and 0.
        PLYSubscriptionsController.data = data
        startActivity(
            PLYSubscriptionsActivity.newIntent(
                requireContext(),
                0
            )
        )
    }

    private fun onSubscriptionSelected(data: PLYSubscriptionData) {
        view?.findViewById<TextView>(R.id.subscriptionDescription)?.apply {
            text = data.plan.name
        }

        // Computed once and used by both patterns. A cancelled subscription shows the cancel
        // pattern even when nextRenewalAt is set. With neither value, the text is empty.
        val renewDate = data.data.getFormattedRenewalDate(requireContext())
        view?.findViewById<TextView>(R.id.subscriptionRenewDate)?.apply {
            text = when {
                data.data.cancelledAt != null -> String.format(
                    requireContext().plyString(R.string.ply_subscription_cancel_pattern),
                    renewDate
                )
                data.data.nextRenewalAt != null -> String.format(
                    requireContext().plyString(R.string.ply_subscription_renew_pattern),
                    renewDate
                )
                else -> ""
            }
        }
        view?.findViewById<ImageView>(R.id.imageSubscription)?.apply {
            // This is null when the product has no icon, and it is passed to the Coil request
            // unchanged.
            val url = data.product.icon?.url
            val imageLoader = CoilImageLoader.get(requireContext())
            val request = ImageRequest.Builder(context)
                .data(url)
                .target(this)
                .build()
            imageLoader.enqueue(request)
        }
    }

    /**
     * Overridden to do nothing, so the base class's progress hiding does not run on this screen.
     */
    override fun hideProgress() {
        // no-op
    }
}
