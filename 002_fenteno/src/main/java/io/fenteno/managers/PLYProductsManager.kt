package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.findProductAndPlan
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.VisibleForTesting

internal object PLYProductsManager : PLYCoroutineScope {
    /**
     * Under a SupervisorJob, a failing child does not cancel the other coroutines in this scope.
     */
    override val job: CompletableJob = SupervisorJob()

    private var fetchProductsJob: Job? = null

    suspend fun refreshProducts() {
        PLYLogger.d("Refreshing products...")

        // Plans without a store_product_id cannot be queried from the store, so they are left out.
        val subscriptions = PLYManager.products.flatMap { it.plans }
            .filter { it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION }
            .filter { it.store_product_id != null }

        val nonConsumables = PLYManager.products.flatMap { it.plans }
            .filter { it.type == DistributionType.NON_CONSUMABLE }
            .filter { it.store_product_id != null }
        val consumables = PLYManager.products.flatMap { it.plans }
            .filter { it.type == DistributionType.CONSUMABLE }
            .filter { it.store_product_id != null }

        getProductsFromStore(subscriptions, nonConsumables, consumables)
    }

    suspend fun fetchProducts() {
        // A second caller does not start its own fetch. It waits up to 10 s for the running one
        // and never launches a fresh fetch afterwards. If the wait times out, the running job is
        // cancelled with the timeout as its cause.
        if (fetchProductsJob?.isActive == true) {
            try {
                withTimeout(10.seconds) {
                    fetchProductsJob?.join()
                }
            } catch (e: TimeoutCancellationException) {
                PLYLogger.e("Timeout while waiting for previous fetchProductsJob to complete", e)
                fetchProductsJob?.cancel(e)
            }
        } else {
            fetchProductsJob?.cancel()
            // Only one fetch runs at a time. This path is reached when no fetch is active, so
            // cancelling the old job only touches a job that has already finished. The caller then
            // joins the new job, so it returns only after the whole sequence below has run.
            fetchProductsJob = fentenoScope.launch(Dispatchers.Default) {
                val start = System.currentTimeMillis()
                with(PLYStoreManager) {
                    if (isStoreAvailable.not()) {
                        PLYLogger.d("No store found, cancelling fetching products")
                        // Returning here also skips the duration log.
                        return@launch
                    }

                    // Restart is attempted only when there are no products and the session never
                    // started. A failure is logged and fetching continues.
                    if (PLYManager.products.isEmpty() && !PLYSessionManager.sdkStarted) {
                        PLYLogger.i("No products found, restarting sdk")
                        try {
                            PLYManager.init()
                        } catch (throwable: Throwable) {
                            PLYLogger.e(message = "Unable to restart sdk", t = throwable)
                        }
                    }
                    PLYLogger.d("Fetching products from Store $storeType")

                    if (this@launch.isActive) {
                        refreshProducts()

                        PLYLogger.d("Handling pending purchases")
                        handlePendingPurchases()

                        PLYLogger.d("Loading active and expired user subscriptions from cache")
                        // Load cached active and expired user subscriptions
                        try {
                            // Each timeout is logged and swallowed, so a slow cache or network
                            // call delays the fetch but does not abort it. The ensureActive calls
                            // that follow still stop the fetch if the job itself was cancelled.
                            withTimeout(2.seconds) {
                                loadCachedSubscriptions()
                            }
                        } catch (e: TimeoutCancellationException) {
                            PLYLogger.e("Loading user subscriptions is taking too long, cancelling it")
                        }

                        // Update expired subscription state
                        updateExpiredSubscription()
                        this@launch.ensureActive()

                        PLYLogger.d("Fetching user active subscriptions if needed")
                        try {
                            withTimeout(5.seconds) {
                                // Fetch active subscriptions
                                fetchUserSubscriptionsIfNeeded()
                            }
                        } catch (e: TimeoutCancellationException) {
                            PLYLogger.e("Fetching user active subscriptions is taking too long, cancelling it")
                        }
                        this@launch.ensureActive()

                        // This overwrites hasNonConsumable from the current store tokens before
                        // offer eligibility is computed.
                        val nonConsumablesTokens = getNonConsumablesPurchasesToken().toList()
                        PLYSessionManager.hasNonConsumable = nonConsumablesTokens.isNotEmpty()
                        PLYSessionManager.setOfferEligibility()

                        PLYLogger.d("Initialization done")

                        autoImportIfNeeded(nonConsumablesTokens)
                    }
                }
                PLYLogger.internalLog("fetchProducts duration: ${System.currentTimeMillis() - start}ms")
            }
            fetchProductsJob?.join()
        }
    }

    internal suspend fun fetchPlansAndProducts(subscriptions: PLYUserSubscriptions) {
        val allProducts = allProducts()

        // The set is snapshotted before it is cleared so the same collection can be refilled. A
        // subscription whose planId matches no known product or plan is dropped.
        val activeSubscriptions = subscriptions.activeSubscriptions.toList()
        subscriptions.activeSubscriptions.clear()
        activeSubscriptions.forEach { userSubscription ->
            val pair = findProductAndPlan(allProducts, userSubscription.data.planId)
            pair?.let { (product, plan) ->
                val data = userSubscription.data.copy(plan = plan)
                subscriptions.activeSubscriptions.add(
                    userSubscription.copy(data = data, plan = plan, product = product)
                )
            }
        }

        val expiredSubscriptions = subscriptions.expiredSubscriptions.toList()
        subscriptions.expiredSubscriptions.clear()
        expiredSubscriptions.forEach { userSubscription ->
            val pair = findProductAndPlan(allProducts, userSubscription.data.planId)
            pair?.let { (product, plan) ->
                val data = userSubscription.data.copy(plan = plan)
                subscriptions.expiredSubscriptions.add(
                    userSubscription.copy(data = data, plan = plan, product = product)
                )
            }
        }
    }

    @VisibleForTesting
    internal fun updateExpiredSubscription() {
        PLYSessionManager.hasExpiredSubscription = PLYUserSubscriptionsStorage.expiredSubscriptions.isNotEmpty()
    }

    @VisibleForTesting
    internal suspend fun fetchUserSubscriptionsIfNeeded() {
        val start = System.currentTimeMillis()
        if (!PLYManager.configuration.userSubscriptionAutoFetchActivated) return

        PLYLogger.d("Check if should fetch user subscriptions")
        val pastActiveTokens = PLYManager.storage.getActiveTokens()
        val activePurchasesTokenList = PLYStoreManager.getSubscriptionsPurchasesToken().toList()
        PLYManager.storage.saveActivePurchasesToken(activePurchasesTokenList)

        // Only fetch user subscriptions when store products are available
        if (hasStoreProducts()) {

            // Past tokens are read before the current list overwrites them. The cache is
            // invalidated if the count changes or any past token is gone. Example: past [a, b] and
            // current [a, c] have the same size, but b is missing, so the cache is invalidated.
            val shouleInvalidateCache = pastActiveTokens.size != activePurchasesTokenList.size ||
                    pastActiveTokens.any { !activePurchasesTokenList.contains(it) }

            PLYLogger.d("Calling user subscriptions with invalidateCache = $shouleInvalidateCache")
            Fenteno.userSubscriptions(invalidateCache = shouleInvalidateCache)


            updateExpiredSubscription()
        }

        PLYLogger.internalLog("fetchUserSubscriptionsIfNeeded duration: ${System.currentTimeMillis() - start}ms")
    }

    private suspend fun getProductsFromStore(
        subscriptions: List<PLYPlan>,
        nonConsumables: List<PLYPlan>,
        consumables: List<PLYPlan>
    ) {
        // coroutineScope returns only after every coroutine started inside it completes.
        coroutineScope {
            getProductsFromStoreTask(subscriptions, nonConsumables, consumables)
        }

    }

    private fun updateProducts(list: List<StoreProduct>) {
        PLYManager.products = PLYManager.products.map { product ->
            product.copy(
                plans = product.plans.map { plan ->
                    plan.apply {
                        // This mutates each existing plan in place, while the product list itself
                        // is rebuilt. On Google Play, a plan with a basePlanId must match both the
                        // product id and the base plan id. The first match wins, and no match
                        // resets storeProduct to null.
                        storeProduct = list.firstOrNull {
                            if (PLYStoreManager.storeType == StoreType.GOOGLE_PLAY_STORE && plan.basePlanId != null) {
                                it.productId() == plan.store_product_id && it.basePlanId() == plan.basePlanId
                            } else {
                                it.productId() == plan.store_product_id
                            }
                        }
                    }
                }
            )
        }
        if (hasStoreProducts()) {
            PLYLogger.d("Products available to purchase")
        } else {
            PLYLogger.d("Products setup from ${PLYStoreManager.storeType} failed")
        }
    }

    private suspend fun fetchHistory() {
        val start = System.currentTimeMillis()
        val history = PLYStoreManager.getHistory().toList()
        PLYPurchasesStorage.set(history)
        PLYSessionManager.hasNonConsumable =
            history.any { it.type == DistributionType.NON_CONSUMABLE }
        PLYLogger.d("User purchase history fetched with ${PLYPurchasesStorage.purchases.size} items found")
        PLYLogger.internalLog("fetchHistory duration: ${System.currentTimeMillis() - start}ms")
    }

    /**
     * This is launched on the manager's scope and not joined, so fetchProducts moves on while
     * pending purchases are still being handled.
     */
    internal fun handlePendingPurchases() = launch(Dispatchers.Default) {
        handlePendingPurchasesTask()
    }

    internal fun autoImportIfNeeded(nonConsumablesTokens: List<String>) = launch(Dispatchers.Default) {

        if (PLYManager.configuration.autoImport &&
            !PLYManager.storage.autoImportDone
        ) {

            // The count is checked before it is incremented, so attempts run while the stored
            // count is at most the limit. With a limit of 3, counts 0 to 3 pass, which gives four
            // tries.
            if (PLYManager.storage.autoImportRetryCount > PLYManager.configuration.autoImportRetryCount) {
                return@launch
            }

            val lastTryElapsedTime = PLYManager
                .storage
                .autoImportRetryDate
                ?.let { DateUtils.toEpoch(it) }
                ?.let { DateUtils.intervalInSecondsSinceNow(it) }

            lastTryElapsedTime?.let {
                // Both values are in seconds. A retry is skipped until the threshold has elapsed
                // since the last saved try date.
                if (it < PLYManager.configuration.autoImportRetryTimeThreshold) {
                    return@launch
                }
            }


            val subscriptionsPurchasesTokens = PLYStoreManager.getSubscriptionsPurchasesToken()
            val purchasesToTest = subscriptionsPurchasesTokens + nonConsumablesTokens

            // If there are no purchases at all, auto import is marked done for good and never
            // retried.
            if (purchasesToTest.isEmpty()) {
                PLYLogger.d("Auto import cancel since user is not a subscriber")
                PLYManager.storage.autoImportDone = true
                return@launch
            }

            // Save also if error is triggered
            PLYManager.storage.autoImportRetryCount = PLYManager.storage.autoImportRetryCount + 1
            PLYManager.storage.autoImportRetryDate = DateUtils.getCurrentDate()

            // Only a successful sync marks the import done. On error the handlers are cleared but
            // done stays false, so the next launch retries within the count and time limits.
            PLYStoreManager.synchronizeResultHandler = {
                PLYManager.storage.autoImportDone = true
                PLYStoreManager.synchronizeResultHandler = null
                PLYStoreManager.synchronizeErrorHandler = null
            }

            PLYStoreManager.synchronizeErrorHandler = {
                autoImportError(it)
            }

            PLYLogger.d("Start auto import of user subscriptions")
            PLYStoreManager.synchronizePurchases(isAutoImport = true) { error ->
                error?.let {
                    autoImportError(it)
                }
            }
        }
    }

    internal fun autoImportError(error: PLYError) {
        PLYLogger.i(
            "Unable to auto import purchases during ${PLYManager.storage.autoImportRetryCount} try",
            error
        )
        PLYStoreManager.synchronizeResultHandler = null
        PLYStoreManager.synchronizeErrorHandler = null
    }

    /**
     * Returns true whenever there is nothing to match: no products, no plans, or no plan with a
     * store id. Otherwise it is true only if at least one plan was matched to a store product.
     */
    fun hasStoreProducts(): Boolean =
        if (PLYManager.products.isEmpty()) {
            true
        } else {
            val allPlans = PLYManager.products.flatMap { it.plans }
            if (allPlans.isEmpty()) {
                true
            } else {
                val storeProductIds = allPlans.mapNotNull { it.store_product_id }
                if (storeProductIds.isEmpty()) {
                    true
                } else {
                    allPlans.any { it.storeProduct != null }
                }
            }
        }

    fun getPlanFromStoreProductId(id: String): PLYPlan? {
        return PLYManager.products.flatMap { it.plans }.firstOrNull { it.store_product_id == id }
    }

    internal suspend fun allProducts(fetch: Boolean = false): List<PLYProduct> {
        // Cached products are returned unless fetch is requested, the store is available, and no
        // plan has a store product yet. Errors from configure or fetch are logged and rethrown.
        if (hasStoreProducts() || !PLYStoreManager.isStoreAvailable || !fetch) {
            return PLYManager.products
        } else {
            return try {
                withContext(fentenoScope.coroutineContext) {
                    PLYManager.configure()
                    fetchProducts()
                    PLYManager.products
                }
            } catch (t: Throwable) {
                PLYLogger.e("No products found", t)
                throw t
            }
        }
    }

}
