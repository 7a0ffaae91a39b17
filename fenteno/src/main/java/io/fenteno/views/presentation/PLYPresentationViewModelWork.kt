package io.fenteno.views.presentation

import android.app.Activity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.presentation.models.CloseSource

/**
 * Reports to the view that every container of the presentation is set up, so it can show it.
 */
internal suspend fun containersLoadedOnMainThread(model: PLYPresentationViewModel) {
    model._state.emit(PresentationViewState.Loaded)
}

/**
 * Closes the screen on behalf of the SDK: the store is made ready for the next purchase, the close
 * is recorded as coming from the SDK (one screen or all of them), and the view is told to close.
 */
internal suspend fun selfCloseWork(all: Boolean, model: PLYPresentationViewModel) {
    PLYStoreManager.readyToPurchase()
    PLYPresentationViewController.closeSource = CloseSource.SDK(all)
    model._state.emit(PresentationViewState.SelfClose)
}

/**
 * Checks a purchase of [plan] before it starts. A plan the user already owns (without a promo
 * offer) ends with an alert; an active subscription of the same product from another store asks
 * the user to confirm first; otherwise the purchase starts on [activity]. Without an activity the
 * pending action fails.
 */
internal suspend fun preparePurchaseFlow(
    plan: PLYPlan,
    offer: PLYPromoOffer?,
    model: PLYPresentationViewModel,
    activity: Activity?,
    onCancelled: (() -> Unit)?
) {
    val activeSubscriptions = PLYUserSubscriptionsStorage.getActiveSubscriptions()

    val subscriptionForPlan = activeSubscriptions.firstOrNull {
        it.plan.store_product_id == plan.store_product_id && it.plan.sameBasePlan(plan.basePlanId)
    }
    val subscriptionForProduct = activeSubscriptions.firstOrNull { data ->
        data.product.plans.any { it.id == plan.id }
    }
    val otherStore = subscriptionForProduct?.data?.storeType

    when {
        subscriptionForPlan != null && offer == null -> {
            PLYLogger.d("Plan already purchased ${subscriptionForPlan.plan.vendorId}")
            model._state.emit(
                PresentationViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(PLYError.AlreadyPremium) {
                        model.hideProgress()
                        model.pendingActionFailed(PLYError.AlreadyPremium.message.toString())
                    }
                )
            )
        }
        otherStore != null && otherStore != PLYStoreManager.storeType -> {
            model._state.emit(
                PresentationViewState.ConfirmPurchase(
                    name = otherStore.displayName,
                    plan = plan,
                    offer = offer,
                    onCancelled = {
                        onCancelled?.invoke()
                        model.hideProgress()
                        model.pendingActionFailed("Purchase cancelled by user")
                    }
                )
            )
        }
        activity != null -> model.purchase(activity, plan, offer)
        else -> {
            PLYLogger.e("No activity found as host of Fenteno paywall view")
            model.pendingActionFailed("No activity found as host of Fenteno paywall view")
        }
    }
}
