/*
 * Stand-in for a billing store (Google Play and the like), for local runs and tests: the SDK reaches a
 * store only through the app, which hands one in with `stores(listOf(...))`. This one answers unpaid:
 * it lists the configured plans at the prices it is given, every purchase ends cancelled, a restore
 * finds nothing, and it never reports a purchase for the backend to validate.
 */
package io.fenteno.stub.store

import android.app.Activity
import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.billing.Store
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt

/**
 * A store where nothing is ever paid.
 *
 * @param prices the price of each store product id the app sells, e.g. "com.example.monthly" to
 * `StandInPrice(4_990_000, "USD", "$4.99", "P1M")`; a plan whose store product has no price is left out
 * of the products, as a real store leaves out an unknown product.
 */
class UnpaidStore(private val prices: Map<String, StandInPrice>) : Store() {
    override var type: StoreType = StoreType.GOOGLE_PLAY_STORE
    override val versionCode: String = "610000"
    override val promoCodeUrl: String? = null

    override fun isReady(): Boolean = true
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        callback?.invoke(true, null)
    }

    override fun disconnect() = Unit
    override suspend fun checkAvailability(): Boolean = true

    override suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> =
        plans.mapNotNull { plan ->
            val id = plan.store_product_id ?: return@mapNotNull null
            prices[id]?.let { StandInProduct(id, plan.basePlanId, it) }
        }

    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> = emptyList()
    override suspend fun getSubscriptionsPurchasesToken(): Collection<String> = emptyList()
    override suspend fun getNonConsumablesPurchasesToken(): Collection<String> = emptyList()
    override suspend fun handlePendingPurchases() = Unit

    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        super.purchase(activity, plan, product, offer)
        updateState(State.Error(-1).apply { error = PLYError.PaymentCancelled })
    }

    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {
        updateState(State.RestorationNoProducts(isSilent))
    }

    override fun synchronizePurchases(auto: Boolean, callback: ((PLYError?) -> Unit)?) {
        callback?.invoke(PLYError.NoProductsToRestore)
    }

    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean = false
    override fun cancel(activity: Activity, plan: PLYPlan?) = Unit
    override fun storeCountry(): String? = null
    override fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? = null
}
