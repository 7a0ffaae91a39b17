/*
 * Base class for a billing store backend that keeps the state common to every implementation,
 * while subclasses supply connection, product lookup, history, purchase, restore, consume and
 * cancel logic. `purchase` records the chosen plan and product in `currentPurchase`.
 * `purchasedFromStore` later links the pending `contentId` to the store product and purchase token
 * through `PLYContentIdManager`. Store state has two outlets: `emitState` publishes to this
 * instance's own `state` flow, and `updateState` forwards to the global `PLYStoreManager`.
 * Coroutines launched through the inherited scope share one supervisor job.
 */
package io.fenteno.billing

import android.app.Activity
import android.content.Context

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class Store: PLYCoroutineScope {
    /**
     * A supervisor job lets one failing child coroutine fail without cancelling its siblings or
     * the store's scope.
     */
    override val job: CompletableJob = SupervisorJob()

    var isSandbox: Boolean = false
    open var isAvailable: Boolean = true
    abstract fun isReady(): Boolean
    var currentPurchase: Purchase? = null
    
    /**
     * This is built while the base class initialises, so it receives this store before any
     * subclass properties are assigned.
     */
    protected var validator: ReceiptValidationManager = ReceiptValidationManager(this)

    internal var contentId: String? = null
        set(value) {
            // The setter stores only non-null values, so assigning null keeps whatever value was
            // already there.
            if (value != null) {
                field = value
            }
        }

    abstract var type: StoreType
    abstract val versionCode : String
    abstract val promoCodeUrl: String?

    private val _state = MutableStateFlow<State>(State.Empty)
    /**
     * As a StateFlow, it conflates equal values: emitting the same State twice in a row notifies
     * collectors only once.
     */
    val state = _state.asStateFlow()
    suspend fun emitState(state: State) {
        _state.emit(state)
    }

    /**
     * This goes to the global manager, not to this instance's `state` flow; callers that need both
     * must also call `emitState`.
     */
    fun updateState(state: State) {
        PLYStoreManager.updateState(state)
    }

    fun newEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    /**
     * Binds the current [contentId] to the purchased store product, and to the purchase token
     * when one is given.
     *
     * @param storeProductId store product identifier
     */
    fun purchasedFromStore(storeProductId: String, purchaseToken: String? = null) {
        val currentContentId = contentId
        // Null, empty or whitespace-only ids such as "" or "  " save no mapping at all.
        if (!currentContentId.isNullOrBlank()) {
            PLYContentIdManager.saveForStoreProductId(storeProductId, currentContentId)
            // The purchase-token mapping is saved only when a token is supplied; the product-id
            // mapping does not depend on it.
            if (purchaseToken != null) {
                PLYContentIdManager.saveForPurchaseToken(purchaseToken, currentContentId)
            }
        }
        contentId = null
    }

    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)? = null)
    abstract fun disconnect()

    abstract suspend fun checkAvailability(): Boolean?
    open fun getStoreVersion(context: Context): String? = null
    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>?
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>?
    abstract suspend fun getSubscriptionsPurchasesToken(): Collection<String>?
    abstract suspend fun getNonConsumablesPurchasesToken(): Collection<String>?
    abstract suspend fun handlePendingPurchases()
    abstract fun restorePurchases(triedToPurchaseProductId: String? = null, isSilent: Boolean = false)
    abstract fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError?) -> Unit)?)
    /**
     * This base version ignores `offer`, and the new Purchase starts with `basePlanId` and `offer`
     * both null.
     */
    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer? = null) {
        currentPurchase = Purchase(plan, product)
    }
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean?
    abstract fun cancel(activity: Activity, plan: PLYPlan?)
    abstract fun storeCountry(): String?

    /**
     * Returns the subscription offer of a given plan on the current store.
     *
     * @param plan The plan for which to get the offer.
     * @param storeOfferId The store offer id, if any.
     * @return The subscription offer, or null.
     */
    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?

    data class Purchase(
        val plan: PLYPlan,
        val product: PLYProduct,
    ) {
        // These fields are declared in the class body rather than the constructor, so the data
        // class's equals, hashCode and copy do not consider them.
        var basePlanId: String? = null
        var offer: PLYPromoOffer? = null
    }
}
