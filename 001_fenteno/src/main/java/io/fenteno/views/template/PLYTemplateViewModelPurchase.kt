/*
 * Decides how to answer a purchase request: warn if the plan is already owned, ask for
 * confirmation if the same product is subscribed on another store type, or else start the store
 * purchase. Every outcome except the direct purchase reaches the view as an emitted
 * TemplateViewState.
 */
package io.fenteno.views.template

import android.app.Activity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData

private suspend fun PLYTemplateViewModel.purchase(plan: PLYPlan, onCancelled: () -> Unit, activity: Activity?) {
  // Fall back to the locally stored subscriptions when fetching the user's subscriptions fails
  val existingPurchases: List<PLYSubscriptionData> = try {
    PLYManager.getInternalUserSubscriptions()
  } catch (e: Exception) {
    PLYManager.storage.subscriptions
  }
  val product = PLYManager.productForPlan(plan)
  // Matching is by product here but by store product id below.
  val existingPlatformSubscription = existingPurchases.firstOrNull { it.product.id == product?.id }
  val existingPurchase = existingPurchases.firstOrNull { it.plan.store_product_id == plan.store_product_id }
  // The already-owned check runs first, so it wins over the store-type check.
  if (existingPurchase != null) {
    PLYLogger.d("Plan already purchased ${existingPurchase.plan.vendorId}")
    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.AlreadyPremium)) {
      hideProgress()
    })
  } else {
    val existingPlatform = existingPlatformSubscription?.data?.storeType
    if (existingPlatform != null && existingPlatformSubscription.data.storeType != PLYStoreManager.storeType) {
      _state.emit(TemplateViewState.ConfirmPurchase(existingPlatform.displayName, plan, onCancelled))
    } else {
      activity?.let {
        // Stored before the purchase starts so the controller knows which plan is being bought.
        PLYViewController.planToBuy = plan
        
        PLYManager.purchase(activity, plan)
      } ?: run {
        PLYLogger.e("No activity found as host of Fenteno paywall view")
      }
    }
  }
}
