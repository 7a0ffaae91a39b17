/*
 * Keeps one selected billing Store, chosen by checkAvailabilityOfInAppPurchase from
 * availableStores, and routes purchase, restore, product and state calls to it. Until a store is
 * selected, and again after close, most calls return null, an empty list or a fresh default state.
 * A purchase receipt is first enriched by fillPurchaseReceipt and then sent by verifyPurchase or
 * syncPurchase, which pick the backend endpoint from the store type. State changes go through
 * updateState, which reports errors to purchaseErrorHandler, emits the state into the store and
 * notifies Fenteno.purchaseListener.
 */
package io.fenteno.managers

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.toLog
import io.fenteno.ext.DistributionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PricingInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response
import kotlin.coroutines.resume

internal object PLYStoreManager {

    /**
     * Candidates are tried in list order, and the first one whose checkAvailability returns true
     * is kept.
     */
    internal val availableStores = mutableListOf<Store>()

    /**
     * This is null before any store is selected and after close.
     */
    private var store: Store? = null

    /**
     * Other code sets these callbacks; of the four, only purchaseErrorHandler is invoked here.
     */
    internal var purchaseResultHandler: ((PLYPlan?) -> Unit)? = null
    internal var purchaseErrorHandler: ((PLYError) -> Unit)? = null
    internal var synchronizeResultHandler: ((PLYPlan?) -> Unit)? = null
    internal var synchronizeErrorHandler: ((PLYError) -> Unit)? = null

    internal suspend fun checkAvailabilityOfInAppPurchase(
        context: Context?,
    ) {
        // Returning early when the current store is ready stops repeated calls from reselecting or
        // reconnecting.
        if (store?.isReady() == true) return

        PLYLogger.internalLog("Checking Store availability", level = LogLevel.INFO)

        run loop@{
            availableStores.forEach {
                // Each candidate is assigned before its checks, so if no candidate reports itself
                // available, store is left holding the last one tried.
                store = it

                // A store module older than the core SDK is rejected
                val storeVersionCode = it.versionCode.toIntOrNull() ?: 0
                if (storeVersionCode < ("572000".toIntOrNull() ?: storeVersionCode)) {
                    val message = "Your dependency for ${it.type} is not up to date, your current version is $storeVersionCode, please update to version 5.7.2"
                    PLYLogger.w(message)
                    throw PLYError.InvalidStoreVersion(message)
                }

                PLYLogger.d("Checking availability of ${store?.type}")
                if (store?.checkAvailability() == true) {
                    PLYLogger.d("Store is ${store?.type}")

                    // checkStoreVersion only logs, and connect is started without a callback, so
                    // this method returns without waiting for the connection.
                    checkStoreVersion(context)
                    store?.connect()

                    // The labelled return leaves the run block, which ends the forEach after the
                    // first available store.
                    return@loop
                }
            }
        }
    }

    /**
     * Logs a warning when the leading number of the store's reported library version is above 7.
     * For example, "8.0.0" gives major 8 and a warning, while "7.1" or "abc" logs nothing; a null
     * context or null version returns silently.
     */
    internal fun checkStoreVersion(context: Context?) {
        context ?: return
        val version = store?.getStoreVersion(context) ?: return
        val split = version.split(".")
        if (split.isEmpty()) return
        val major = split[0].toIntOrNull() ?: return
        if (major > 7){
            "[GooglePlay] Billing library version $version detected, a conflict may occur, please check our documentation.".toLog(
                "https://docs.example/su/28h1xdy",
                LogLevel.WARN
            )
        }
    }

    /**
     * The call runs inside PLYManager.network, and the endpoint follows the store type. The
     * restore flag changes the endpoint only for Google Play, and with no store or an unlisted
     * type a local error Response with code 599 is returned without a request being made.
     */
    suspend fun verifyPurchase(
        receipt: PLYPurchaseReceipt,
        restore: Boolean = false
    ): Response<PLYReceiptResponse> {
        return PLYManager.network {
            store?.let {
                it.type?.let { type ->
                    when (type) {
                        StoreType.HUAWEI_APP_GALLERY -> PLYManager.apiService.verifyPurchaseHuawei(
                            PLYPurchaseReceiptBody(receipt)
                        )
                        StoreType.GOOGLE_PLAY_STORE -> if (restore)
                            PLYManager.apiService.restorePurchase(PLYPurchaseReceiptBody(receipt)) else PLYManager.apiService.verifyPurchase(
                            PLYPurchaseReceiptBody(receipt)
                        )
                        StoreType.AMAZON_APP_STORE -> PLYManager.apiService.verifyPurchaseAmazon(
                            PLYPurchaseReceiptBody(receipt)
                        )
                        else -> Response.error(599, "Unknown store $type".toResponseBody())
                    }
                }
            } ?: Response.error(599, "no store".toResponseBody())
        }
    }

    /**
     * Returns a copy of the receipt with pricing taken from the matching plan and with attribution
     * ids added. A plan matches on both store product id and base plan; if there is no product or
     * no match, pricingInfo becomes null.
     */
    fun fillPurchaseReceipt(
        product: PLYProduct?,
        receipt: PLYPurchaseReceipt
    ): PLYPurchaseReceipt {
        val plan =
            product?.plans?.find {
                it.store_product_id == receipt.productId && it.sameBasePlan(receipt.basePlanId)
            }

        // Each amount and period is looked up for receipt.storeOfferId, and quantity is carried
        // over from the receipt's existing pricing info.
        var pricingInfo = plan?.run {
            var pricingInfo = PricingInfo(
                amount = amount(receipt.storeOfferId),
                currency = currencyCode(),
                freeTrialPeriod = freeTrialPeriod(receipt.storeOfferId)?.unit?.name,
                freeTrialDuration = freeTrialDuration(receipt.storeOfferId),
                duration = duration(),
                period = period()?.unit?.name,
                quantity = receipt.pricingInfo?.quantity
            )
            // Intro fields are added only for a positive offer amount; an offerAmount of 0 leaves
            // them at the copy's defaults.
            if (offerAmount(receipt.storeOfferId) > 0) {
                pricingInfo = pricingInfo.copy(
                    introAmount = offerAmount(receipt.storeOfferId),
                    introPeriod = offerPeriod(receipt.storeOfferId)?.unit?.name,
                    introDuration = offerDuration(receipt.storeOfferId),
                    introCycles = offerCycles(receipt.storeOfferId),
                )
            }
            pricingInfo
        }

        // The content id is looked up in order: first the one saved for the purchase token, then
        // the one saved for the store product id (which purchase stores), then the global
        // PLYEvent.contentId.
        val contentId = PLYContentIdManager.getForPurchaseToken(receipt.purchaseToken)
            ?: PLYContentIdManager.getForStoreProductId(receipt.productId)
            ?: PLYEvent.contentId

        // The presentation behind the purchase action takes priority over the last one displayed;
        // if both are null, every attribution id below is null.
        val presentation = PLYSessionManager.lastPurchasedActionPresentation ?: PLYSessionManager.lastDisplayedPresentation

        return receipt.copy(
            pricingInfo = pricingInfo,
            contentId = contentId,
            presentationId = presentation?.internalId,
            placementId = presentation?.internalPlacementId,
            audienceId = presentation?.internalAudienceId,
            abTestId = presentation?.internalAbTestId,
            abTestVariantId = presentation?.internalAbTestVariantId,
            campaignId = presentation?.internalCampaignId,
            flowId = presentation?.flow?.id,
            stepId = presentation?.flow?.stepId,
        )


    }

    /**
     * Only Huawei has its own sync endpoint; every other type, and the no-store case, uses the
     * generic endpoint, and auto is passed through unchanged.
     */
    suspend fun syncPurchase(receipt: PLYPurchaseReceipt, auto: Boolean): Response<PLYReceiptResponse> {
        return PLYManager.network {
            if (store?.type == StoreType.HUAWEI_APP_GALLERY) {
                PLYManager.apiService.syncPurchaseHuawei(
                    PLYPurchaseReceiptBody(receipt),
                    auto
                )
            } else {
                PLYManager.apiService.syncPurchase(PLYPurchaseReceiptBody(receipt), auto)
            }
        }
    }

    suspend fun getSubscriptions(
        subscriptions: List<PLYPlan>,
    ): Collection<StoreProduct> {
        // Each product getter asks the store for a single distribution type.
        return store?.getProducts(DistributionType.RENEWING_SUBSCRIPTION, subscriptions)
            ?: emptyList()
    }

    suspend fun getNonConsumables(
        nonConsumables: List<PLYPlan>,
    ): Collection<StoreProduct> {
        return store?.getProducts(DistributionType.NON_CONSUMABLE, nonConsumables)
            ?: emptyList()
    }

    suspend fun getConsumables(
        consumables: List<PLYPlan>,
    ): Collection<StoreProduct> {
        return store?.getProducts(DistributionType.CONSUMABLE, consumables)
            ?: emptyList()
    }

    suspend fun getHistory(): Collection<PLYPlan> {
        // History covers renewing subscriptions only.
        return store?.getHistory(DistributionType.RENEWING_SUBSCRIPTION) ?: emptyList()
    }

    suspend fun getSubscriptionsPurchasesToken(): Collection<String> {
        return store?.getSubscriptionsPurchasesToken() ?: emptyList()
    }

    suspend fun getNonConsumablesPurchasesToken(): Collection<String> {
        return store?.getNonConsumablesPurchasesToken() ?: emptyList()
    }

    suspend fun handlePendingPurchases() {
        store?.handlePendingPurchases()
    }

    fun restorePurchases(
        isSilent: Boolean
    ) {
        // RestoreStarted is emitted before the store is checked. Without a store,
        // RestorationFailed follows, and since updateState emits through store?, only the listener
        // and the error handler see these states.
        updateState(State.RestoreStarted)
        if (store != null)
            store?.restorePurchases(isSilent = isSilent)
        else{
            updateState(State.RestorationFailed(isSilent))
            purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
        }
    }

    /**
     * The callback is handed to the store; without a store it is not called, and the error goes to
     * purchaseErrorHandler instead.
     */
    fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError?) -> Unit)?) {
        if (store != null)
            store?.synchronizePurchases(auto, callback)
        else
            purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
    }

    suspend fun connect(): Boolean {
        PLYLogger.d("Start connection to ${store?.type}")
        // Waits up to 10000 ms for the store's connect callback and throws
        // TimeoutCancellationException if the continuation is never resumed. The isActive check
        // stops a second resume if the callback fires again or arrives after cancellation.
        return withTimeout(10000L) {
            suspendCancellableCoroutine { continuation ->
                if (store != null)
                    store?.connect { connected, _ ->
                        if (continuation.isActive) continuation.resume(connected)
                    }
                else
                    purchaseErrorHandler?.invoke(PLYError.Unknown(IllegalStateException("No store found")))
            }
        }
    }

    fun disconnect() {
        PLYLogger.d("Disconnect from ${store?.type}")
        store?.disconnect()
    }

    fun close() {
        disconnect()
        // After this, calls fall back to their defaults until checkAvailabilityOfInAppPurchase
        // selects a store again.
        store = null
    }

    fun getStoreType(): StoreType? = store?.type
    /**
     * The JvmName keeps this getter from clashing on the JVM with getStoreType() while still
     * giving Java callers storeType().
     */
    val storeType: StoreType? @JvmName("storeType") get() = store?.type

    fun getPromoCodeUrl(): String? = store?.promoCodeUrl

    /**
     * Without a store, each call returns a new holder, so anything observing it never sees states
     * from a store selected later.
     */
    fun getPurchaseStateLiveData(): LiveData<State> = store?.state?.asLiveData() ?: MutableLiveData<State>()

    fun getPurchaseState(): StateFlow<State> = store?.state ?: MutableStateFlow(State.Empty)

    fun hasStore() : Boolean{
        return store != null
    }

    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        product: PLYProduct,
        offer: PLYPromoOffer?,
    ) {
        // The store is captured once for connect, but the callback reads store again, so if close
        // runs in between, the purchase is skipped.
        val storeRef = store ?: return
        storeRef.connect { result, error ->
            if (result) {
                val contentId = store?.contentId
                // The content id is saved under the product id so that fillPurchaseReceipt can
                // find it after the purchase.
                if (contentId != null && plan.store_product_id != null) {
                    PLYContentIdManager.saveForStoreProductId(plan.store_product_id, contentId)
                }
                store?.purchase(activity, plan, product, offer)
            } else {
                // A failed connection becomes Error(-1), carrying the connect error or a
                // network-failure default, and updateState then forwards it to
                // purchaseErrorHandler.
                updateState(State.Error(-1).apply { this.error = error ?: PLYError.CloudServiceNetworkConnectionFailed })
            }
        }
    }

    fun readyToPurchase() {
        if (store?.isReady() == true) {
            updateState(State.Setup)
        } else {
            updateState(State.Empty)
        }
    }

    fun openCancellationPage(activity : Activity, plan: PLYPlan?) {
        store?.cancel(activity, plan)
    }

    /**
     * Runs on fentenoScope and returns the launched Job. Any state error is passed to
     * purchaseErrorHandler and clears PLYEvent.contentId, so later receipts no longer fall back to
     * that id.
     */
    fun updateState(state: State) = fentenoScope.launch {
        PLYLogger.d("Current state : $state")
        state.error?.let {
            purchaseErrorHandler?.invoke(it)
            PLYEvent.contentId = null
        }
        // RestorationNoProducts carries no error of its own, so NoProductsToRestore is reported
        // here explicitly.
        if (state is State.RestorationNoProducts){
            purchaseErrorHandler?.invoke(PLYError.NoProductsToRestore)
        }
        store?.emitState(state)
        Fenteno.purchaseListener?.onPurchaseStateChanged(state)
    }

    fun isStoreAvailable(): Boolean {
        // Both the store's availability flag and its readiness must be true.
        return store?.isAvailable == true && store?.isReady() == true
    }

    fun getContentId(): String? = store?.contentId

    fun setContentId(contentId: String?){
        // Does nothing when no store is selected.
        store?.contentId = contentId
    }

    fun getSubscriptionOffer(
        plan: PLYPlan,
        storeOfferId: String?
    ): PLYSubscriptionOffer? {
        return store?.getSubscriptionOffer(plan, storeOfferId)
    }

    fun getStoreCountry(): String? {
        return store?.storeCountry()
    }

}
