/*
 * Handles a plan chosen on a paywall presentation. It loads the user's subscriptions, then takes
 * one of four outcomes: an already-premium alert, a cross-platform purchase confirmation, a
 * purchase through the host activity, or a failed pending action. Each outcome is either emitted
 * to the view model's state or ends in pendingActionFailed.
 */
package io.fenteno.views.presentation

import android.app.Activity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

suspend fun PLYPresentationViewModel.preparePurchase(
    plan: PLYPlan,
    offer: PLYPromoOffer?,
    activity: Activity?,
    onCancelled: (() -> Unit)?
) {
    // Any Throwable from the live fetch falls back to the locally stored active subscriptions, so
    // the checks below still run offline.
    val currentUserSubscriptions = try {
        PLYManager.getInternalUserSubscriptions()
    } catch (e: Throwable) {
        PLYUserSubscriptionsStorage.activeSubscriptions
    }

    val result = PLYManager.productForPlan(plan)
    val subscription = currentUserSubscriptions.firstOrNull { data ->
        data.product.id == result?.id
    }

    // Both the store product id and the base plan must match, so owning another base plan of the
    // same product does not count as owning this plan.
    val subscriptionForPlan = currentUserSubscriptions.firstOrNull {
        it.plan.store_product_id == plan.store_product_id &&
                it.plan.sameBasePlan(plan.basePlanId)
    }

    // With a promo offer the already-owned alert is skipped, and an owned plan falls through to
    // the later checks.
    if (subscriptionForPlan != null && offer == null) {
        PLYLogger.d("Plan already purchased ${subscriptionForPlan.plan.vendorId}")
        _state.emit(
            PresentationViewState.DisplayAlert(
                PLYAlertMessage.InAppError(PLYError.AlreadyPremium) {
                    hideProgress()
                    pendingActionFailed(PLYError.AlreadyPremium.message.toString())
                }
            )
        )
    } else if (subscription?.data?.storeType != null && subscription.data.storeType != PLYStoreManager.storeType) {
        // The product was bought on a different store, so the user must confirm first; cancelling
        // runs the caller's callback before failing the pending action.
        _state.emit(
            PresentationViewState.ConfirmPurchase(
                crossPlatform = subscription.data.storeType?.displayName,
                plan = plan,
                promoOffer = offer,
                onCanceled = {
                    onCancelled?.invoke()
                    pendingActionFailed("Purchase cancelled by user")
                }
            )
        )
    } else if (activity != null) {
        purchase(activity, plan, offer)
    } else {
        PLYLogger.e("No activity found as host of Fenteno paywall view")
        pendingActionFailed("No activity found as host of Fenteno paywall view")
    }
}
