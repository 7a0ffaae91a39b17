/*
 * Base fragment that runs an in-app purchase and shows its result to the user. onStart waits for
 * the store manager to be ready, then passes each state from Fenteno.purchaseStateLiveData to
 * observeState. observeState turns errors, restoration results and completions into alerts, events
 * and hideProgress calls. purchase checks the user's current subscriptions before starting a store
 * purchase, and asks for confirmation when the product is already subscribed on another store.
 * displayAlert sends alerts to Fenteno.uiHandler when one is set, and otherwise shows
 * displayMessage's AlertDialog.
 */
package io.fenteno.views

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.ext.presentation.PLYPresentationOutcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class PLYPurchaseFragment : Fragment() {

    override fun onStart() {
        super.onStart()

        // The observer is registered only after readyToPurchase returns, so no purchase state is
        // delivered earlier. Binding it to viewLifecycleOwner limits delivery to the view's
        // lifecycle.
        lifecycleScope.launch {
            val storeState = PLYStoreManager
            storeState.readyToPurchase()
            Fenteno.purchaseStateLiveData.observe(viewLifecycleOwner) { state ->
                observeState(state)
            }
        }

    }

    /**
     * Called whenever a purchase or restore flow ends, and before an alert is handed to a custom
     * uiHandler.
     */
    abstract fun hideProgress()

    /**
     * Returns when the fragment is detached, since requireActivity would throw. The dialog cannot
     * be cancelled, so the user can only leave through the positive button, which runs block
     * before dismissing. A null button falls back to the platform OK string.
     */
    protected fun displayMessage(title: String? = null, message: String? = null, button: String? = null, block: (() -> Unit)? = null) {
        if (isAdded == false) return
        AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button ?: requireContext().plyString(android.R.string.ok)) { dialog, _ ->
                    block?.invoke()
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create().show()
    }

    protected fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)? = null) {
        // Stricter than displayMessage: the fragment must also be visible. An explicit
        // contentMessage takes precedence over the localized contentKey.
        if (isAdded == false || isVisible == false) return
        val title = requireContext().plyString(alert.titleKey)
        val button = requireContext().plyString(alert.buttonKey)
        val message = alert.contentMessage ?: requireContext().plyString(alert.contentKey)

        // The dialog can outlive the fragment's visible state, so block runs only if the fragment
        // is still added and visible when the button is tapped.
        val displayMessageBlock: (() -> Unit)? = {
            if (isAdded && isVisible) {
                block?.invoke()
            }
        }

        val uiHandler = Fenteno.uiHandler
        // With a custom handler, progress is hidden first. The handler gets the alert, the view
        // and the activity, plus a lambda that shows the default dialog if it chooses to call it.
        if (uiHandler != null) {
            hideProgress()
            uiHandler.onAlert(
                alert,
                requireView(),
                activity,
                { displayMessage(title, message, button, displayMessageBlock) }
            )
        } else {
            displayMessage(title, message, button, displayMessageBlock)
        }
    }

    /**
     * The returned Job belongs to lifecycleScope, so the whole check-and-purchase sequence is
     * cancelled with the fragment's lifecycle.
     */
    protected fun purchase(plan: PLYPlan, onCancelled: (() -> Unit)? = null): Job {
        return lifecycleScope.launch {

            // Check if the user is already suscribed to this product
            val subscriptions = try {
                // Internal subscriptions are preferred. Stored active subscriptions are used when
                // that call returns null or throws.
                PLYManager.getInternalUserSubscriptions() ?: PLYUserSubscriptionsStorage.getActiveSubscriptions()
            } catch (e: Exception) {
                PLYUserSubscriptionsStorage.getActiveSubscriptions()
            }
            val product = PLYManager.productForPlan(plan)
            val subscriptionForProduct = subscriptions.firstOrNull {
                it.product.id == product?.id
            }
            val subscriptionForPlan = subscriptions.firstOrNull {
                // A plan match needs both the same store product id and the same base plan. It is
                // checked before the product match.
                it.plan.store_product_id == plan.store_product_id && it.plan.sameBasePlan(plan.basePlanId)
            }

            // If the user already holds this exact plan, an AlreadyPremium alert is shown and no
            // purchase starts.
            if (subscriptionForPlan != null) {
                PLYLogger.d("Plan already purchased ${subscriptionForPlan.plan.vendorId}")
                displayAlert(PLYAlertMessage.InAppError(PLYError.AlreadyPremium))
            } else {
                val storeType = subscriptionForProduct?.data?.storeType
                // Example: the product is subscribed with a store type other than the current one,
                // so the user must confirm in a dialog naming that store.
                if (storeType != null && storeType != PLYStoreManager.getStoreType()) {
                    // The user is already subscribed on another store
                    // Display confirm message
                    confirmPurchase(storeType.displayName, plan, onCancelled)
                } else {
                    // The outcome is recorded before the store purchase begins.
                    PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(plan = plan))
                    PLYManager.purchase(requireActivity(), plan)
                }
            }
        }
    }

    /**
     * Continue repeats the outcome update and purchase from the direct path. Cancel only calls
     * onCancelled.
     */
    private fun confirmPurchase(store: String, plan: PLYPlan, onCancelled: (() -> Unit)? = null) {
        AlertDialog.Builder(requireActivity())
            .setTitle(requireContext().plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(String.format(
                requireContext().plyString(R.string.ply_modal_change_plan_different_store_content),
                store
            ))
            .setPositiveButton(requireContext().plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(plan = plan))
                PLYManager.purchase(requireActivity(), plan)
                dialog.dismiss()
            }
            .setNegativeButton(requireContext().plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                onCancelled?.invoke()
                dialog.dismiss()
            }
            .create().show()
    }

    internal open fun observeState(state: State) {
        when (state) {
            is State.Error -> {
                // PaymentCancelled only fires an event. ProductNotFound is alerted by its own
                // branch below. Every Error ends with hideProgress.
                if (state.error != null && state.error != PLYError.PaymentCancelled && state.error != PLYError.ProductNotFound) {
                    displayAlert(PLYAlertMessage.InAppError(state.error))
                }
                if (state.error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }
                if (state.error == PLYError.ProductNotFound) {
                    displayAlert(PLYAlertMessage.InAppError(state.error))
                }
                hideProgress()
            }
            is State.ConsumedError -> {
                // A consumed error is shown as ValidationFailed carrying the state's message.
                displayAlert(PLYAlertMessage.InAppError(PLYError.ValidationFailed().also {
                    it.message = state.message
                }))
                // With a uiHandler set, displayAlert has already hidden progress, provided the
                // fragment was added and visible.
                if (Fenteno.uiHandler == null) {
                    hideProgress()
                }
            }
            is State.AlreadyPurchased -> {
                hideProgress()
            }
            is State.RestorationFailed -> {
                // A detached fragment or a silent restoration shows nothing and leaves progress
                // untouched.
                if (isAdded == false) {
                    return
                }
                if (state.isSilent) {
                    return
                }
                displayAlert(PLYAlertMessage.InAppRestorationError(state.error) {
                })
                if (Fenteno.uiHandler == null) {
                    hideProgress()
                }
            }
            is State.RestorationNoProducts -> {
                displayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore))
                if (Fenteno.uiHandler == null) {
                    hideProgress()
                }
            }
            is State.PurchaseFailed -> {
                if (isAdded == false) {
                    return
                }
                // A StoreProductNotAvailable failure also logs a fetch-failed event before the
                // alert.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }
                displayAlert(PLYAlertMessage.InAppError(state.error))
                if (Fenteno.uiHandler == null) {
                    hideProgress()
                }
            }
            is State.PurchaseComplete -> {
                hideProgress()
            }
            else -> Unit
        }
    }
}
