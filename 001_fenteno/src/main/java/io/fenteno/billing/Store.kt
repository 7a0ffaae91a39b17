/*
 * Abstract base for store backends that keeps the purchase state shared by every store and
 * declares the operations each subclass must supply. A purchase starts in purchase(), which
 * records the plan and product in currentPurchase. A subclass later calls purchasedFromStore to
 * save the pending content id against the product id and the purchase token. The store's own state
 * flow changes only through emitState, while updateState and newEvent hand values to the global
 * managers.
 */
package io.fenteno.billing

import android.app.Activity
import android.content.Context
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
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

abstract class Store : PLYCoroutineScope {

    /**
     * A SupervisorJob lets one failing child coroutine fail without cancelling the other
     * coroutines in this store's scope.
     */
    override val job: CompletableJob = SupervisorJob()

    abstract var type: StoreType

    var isSandbox = false
    open var isAvailable = true
    abstract val promoCodeUrl: String?
    abstract val versionCode: String
    var currentPurchase: Purchase? = null
    /**
     * The validator is built with this store as its owner while the base class is still
     * constructing.
     */
    protected var validator = ReceiptValidationManager(this)

    // Null values are ignored, the last non-null content id is kept
    internal var contentId: String? = null
        set(value) {
            value?.let { field = it }
        }

    abstract fun isReady(): Boolean

    /**
     * Starts at State.Empty, and only emitState writes to it, so collectors of state see only
     * values emitted through this store.
     */
    private val _state = MutableStateFlow<State>(State.Empty)
    val state: StateFlow<State> = _state.asStateFlow()

    suspend fun emitState(state: State) = _state.emit(state)

    /**
     * Unlike emitState, this leaves _state untouched and forwards the value to PLYStoreManager.
     */
    fun updateState(state: State) {
        PLYStoreManager.updateState(state)
    }

    fun newEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    /**
     * Saves the content id only when it is non-null and not blank, and saves it for the token only
     * when a token is given. With no pending content id, nothing is saved for either key.
     */
    fun purchasedFromStore(storeProductId: String, purchaseToken: String? = null) {
        contentId?.let { contentId ->
            if (contentId.isNotBlank()) {
                PLYContentIdManager.saveForStoreProductId(storeProductId, contentId)
                purchaseToken?.let { safeToken ->
                    PLYContentIdManager.saveForPurchaseToken(safeToken, contentId)
                }
            }
        }
        contentId = null
    }

    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)? = null)

    abstract fun disconnect()

    abstract suspend fun checkAvailability(): Boolean

    open fun getStoreVersion(context: Context): String? = null

    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>?

    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>?

    abstract suspend fun getSubscriptionsPurchasesToken(): Collection<String>?

    abstract suspend fun getNonConsumablesPurchasesToken(): Collection<String>?

    abstract suspend fun handlePendingPurchases()

    /**
     * By default this runs a non-silent restore that is not tied to a product the user tried to
     * buy.
     */
    abstract fun restorePurchases(triedToPurchaseProductId: String? = null, isSilent: Boolean = false)

    abstract fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError?) -> Unit)? = null)

    /**
     * The base version only records plan and product; offer is not stored here, so Purchase.offer
     * and basePlanId stay null unless an override sets them.
     */
    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer? = null) {
        currentPurchase = Purchase(plan, product)
    }

    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean

    abstract fun cancel(activity: Activity, plan: PLYPlan?)

    abstract fun storeCountry(): String?

    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?

    data class Purchase(
        val plan: PLYPlan,
        val product: PLYProduct
    ) {
        // Declared in the body rather than the constructor, so these fields are left out of the
        // data class equals, hashCode and copy.
        var basePlanId: String? = null
        var offer: PLYPromoOffer? = null
    }
}
