/*
 * Shows the user's current subscriptions in a RecyclerView under a header row, or an empty label
 * and a restore button when there are none, and opens a detail fragment when a row is tapped.
 * reload() fetches Fenteno.userSubscriptions() in lifecycleScope, rebuilds the adapter's list of
 * Header and Item entries and toggles those views. It runs at view creation when the parent back
 * stack is empty, after back stack changes that leave entries, and on State.RestorationComplete. A
 * tapped subscription is handed over through PLYSubscriptionsController.data before the detail
 * fragment replaces R.id.detailFragment.
 */
package io.fenteno.views.subscriptions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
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
import io.fenteno.views.PLYPurchaseFragment
import kotlinx.coroutines.launch

class PLYSubscriptionsFragment : PLYPurchaseFragment() {

    /**
     * Lazy, so the click callback can reach the fragment; the adapter and its list belong to the
     * fragment instance, not to one view.
     */
    private val adapter by lazy { Adapter {
        onSubscriptionClicked(it)
    } }

    /**
     * Keeps SubscriptionListViewed to at most one send per fragment instance, although reload runs
     * many times.
     */
    private var eventSend = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Property initializers run at construction, so backStackListener exists by the time
        // onAttach registers it; onDetach removes it again.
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
    ): View {
        return inflater.inflate(R.layout.ply_fragment_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar).apply {

            title = requireContext().plyString(R.string.ply_subscriptions_title)
            navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ply_ic_arrow_back_black)
            setNavigationOnClickListener { close() }
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@PLYSubscriptionsFragment.adapter
        }

        // RestoreStarted is sent before the restore request; observeState reloads the list on
        // State.RestorationComplete.
        requireView().findViewById<View>(R.id.buttonRestore).setOnClickListener {
                PLYEventManager.newEvent(PLYEvent.RestoreStarted())
                PLYManager.restorePurchases(false)
        }

        // Pushes the toolbar below the status bar, e.g. a 63 px top inset gives topMargin 63; the
        // insets are returned unconsumed.
        toolbar.setOnApplyWindowInsetsListener { _, insets ->
            val statusBarHeight = insets.systemWindowInsetTop

            // Apply the margin to the top of the header view
            toolbar.updateLayoutParams<ConstraintLayout.LayoutParams> {
                topMargin = statusBarHeight
            }

            insets
        }

        // Same for the bottom: the navigation bar inset becomes the list's bottomMargin.
        recyclerView.setOnApplyWindowInsetsListener { _, insets ->

            val navigationBarHeight = insets.systemWindowInsetBottom

            recyclerView.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomMargin = navigationBarHeight
            }
            insets
        }


        // With entries on the back stack the load is skipped here; backStackListener reloads when
        // the stack changes and still has entries.
        if (parentFragmentManager.backStackEntryCount == 0) lifecycleScope.launch { reload() }
    }

    /**
     * Pops the detail entry if there is one; with an empty stack it falls back to the activity's
     * back press.
     */
    fun close() {
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            activity?.onBackPressed()
        }
    }

    suspend fun reload() {
        val currentSubs = Fenteno.userSubscriptions()
        // The suspend call can outlast the fragment; returning here keeps requireContext and
        // requireView from throwing IllegalStateException.
        if (!isAdded) return

        // On an empty result adapter.list is left as it was; only the restore button and empty
        // label change.
        if (currentSubs.isNotEmpty()) {
            // List is the nested sealed class, not kotlin.collections.List; two subscriptions give
            // [Header, Item, Item].
            val groups = mutableListOf<List>(
                    List.Header(requireContext().plyString(R.string.ply_subscriptions_active_group_title))
            )

            groups.addAll(currentSubs.map { List.Item(it) })

            // The whole list is replaced, so notifyDataSetChanged is used instead of per-row
            // notifications.
            adapter.list.clear()
            adapter.list.addAll(groups)
            adapter.notifyDataSetChanged()

            requireView().findViewById<View>(R.id.buttonRestore).visibility = View.GONE
            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.buttonRestore).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.emptyLabel).visibility = View.VISIBLE
        }

        if (!eventSend) {
            PLYEventManager.newEvent(
                PLYEvent.SubscriptionListViewed()
            )

            eventSend = true
        }
    }

    private fun onSubscriptionClicked(data: PLYSubscriptionData) {
        // Shared field the detail fragment reads; it must be set before the transaction runs.
        PLYSubscriptionsController.data = data

        // addToBackStack lets close() or back pop the detail; commitAllowingStateLoss permits the
        // commit after state is saved, at the risk of losing it on restore.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.ply_slide_from_right,
                R.anim.ply_slide_out_to_left,
                R.anim.ply_slide_from_left,
                R.anim.ply_slide_out_to_right
            )
            .addToBackStack(null)
            .replace(R.id.detailFragment, PLYSubscriptionDetailFragment(), "Detail")
            .commitAllowingStateLoss()
    }

    /**
     * Empty body, so hideProgress calls on this fragment do nothing.
     */
    override fun hideProgress() {

    }

    /**
     * Row model: a Header carries a group title, an Item wraps one subscription.
     */
    sealed class List {
        class Header(val title: String) : List()
        class Item(val item: PLYSubscriptionData) : List()
    }

    /**
     * Only RestorationComplete is handled here; every other state goes to the base class.
     */
    internal override fun observeState(state: State) {
        when (state) {
            is State.RestorationComplete -> {
                lifecycleScope.launch { reload() }
            }
            else -> super.observeState(state)
        }
    }

    /**
     * list is public and mutated directly by reload, which must call a notify method after each
     * change.
     */
    class Adapter(
            val list : MutableList<List> = mutableListOf(),
            private val callback: (PLYSubscriptionData) -> Unit
    ) : RecyclerView.Adapter<ViewHolder>() {
        companion object {
            const val HEADER = 0
            const val ITEM = 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == HEADER) {
                HolderHeader(LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list_header, parent, false))
            } else {
                HolderItem(LayoutInflater.from(parent.context).inflate(R.layout.ply_item_subscription_list, parent, false))
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type follows the entry class: Header gives 0, any other entry gives 1.
            return if (list[position] is List.Header) HEADER else ITEM
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The casts hold because getItemViewType picks the holder type from the same entry at
            // this position.
            when (holder) {
                is HolderItem -> {
                    val item = list[position] as List.Item
                    holder.bind(item.item)
                    // Set on every bind so a recycled row reports the item it currently shows.
                    holder.itemView.setOnClickListener {
                        callback(item.item)
                    }
                }
                is HolderHeader -> {
                    val item = list[position] as List.Header
                    holder.bind(item.title)
                }
            }
        }
    }

    class HolderHeader(view: View) : ViewHolder(view) {
        fun bind(title: String) {
            (itemView as TextView).text = title
        }
    }

    class HolderItem(view: View) : ViewHolder(view) {
        fun bind(data: PLYSubscriptionData) {
            itemView.findViewById<TextView>(R.id.subscriptionTitle).text = data.product.name
            itemView.findViewById<TextView>(R.id.subscriptionDescription).text = data.plan.name

            val dateString = data.data.getFormattedRenewalDate(itemView.context)
            // Cancellation wins over renewal; both patterns receive the same renewal date string,
            // and neither date gives empty text.
            itemView.findViewById<TextView>(R.id.subscriptionRenewDate).text = when {
                data.data.cancelledAt != null -> {
                    val pattern = itemView.context.plyString(R.string.ply_subscription_cancel_pattern)
                    String.format(pattern, dateString)
                }
                data.data.nextRenewalAt != null -> {
                    val pattern = itemView.context.plyString(R.string.ply_subscription_renew_pattern)
                    String.format(pattern, dateString)
                }
                else -> ""
            }

            val imageView = itemView.findViewById<ImageView>(R.id.subscriptionImage)
            val url = data.product.icon?.url
            // Loads the product icon asynchronously into imageView through the shared loader.
            CoilImageLoader.get(itemView.context).enqueue(
                    ImageRequest.Builder(imageView.context)
                            .data(url)
                            .target(imageView)
                    .build())
        }
    }
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // Changes that arrive while the fragment is not added are ignored.
        if (!isAdded) return@OnBackStackChangedListener

        // Reloads only while entries remain, e.g. after opening the detail (1 entry); popping back
        // to 0 entries does not reload.
        if (parentFragmentManager.backStackEntryCount > 0) {
            lifecycleScope.launch { reload() }
        }
    }
}
