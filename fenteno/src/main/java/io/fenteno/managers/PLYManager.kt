package io.fenteno.managers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.billing.redemption.RedemptionManager
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.StorageDependenciesPort
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.AnalyticsInterceptor
import io.fenteno.network.NetworkInterceptor
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.network.NetworkService
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.PLYPaywallRepository
import io.fenteno.network.PaywallService
import io.fenteno.storage.PLYActiveSubscriptionsStorage
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.PLYStorageMigrationHelper
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.Locale

/**
 * The SDK's core: the context, the storage, the network clients and the start sequence
 * (configuration from the backend, store selection, products, sessions and the start events).
 */
internal object PLYManager : PLYCoroutineScope {

    /** Parent of `fentenoScope`; a failing child does not cancel the others. */
    override val job: CompletableJob = SupervisorJob()

    /** The application context, set by `Fenteno.Builder.build()`. */
    var context: Context? = null

    val safeContext: Context? @JvmName("safeContext") get() = context

    fun getSafeContext(): Context? = context

    @JvmName("applicationContext")
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun requireContext(): Context =
        context ?: throw IllegalStateException("Fenteno is not initialized: call Fenteno { context(applicationContext) … }.start()")

    /** User settings of the builder, applied when the SDK is initialized. */
    internal var pendingUserId: String? = null
    internal var pendingAnonymousUserId: String? = null
    internal var overrideAnonymousUserId: Boolean = false
    internal var pendingDeeplink: Uri? = null
    internal var pendingDataProcessingPurposes: Set<PLYDataProcessingPurpose>? = null

    val storage: PLYStorage by lazy { PLYStorage(context) }

    val privacyManager: PLYPrivacyManager by lazy { PLYPrivacyManager(PLYUserDataStorage) }

    val networkContext: NetworkContextPort = PLYManagerNetworkContextAdapter

    val storageDependencies: StorageDependenciesPort = PLYManagerStorageDependenciesAdapter

    val analyticsInterceptor: AnalyticsInterceptor by lazy { AnalyticsInterceptor(storage) }

    private val networkInterceptor: NetworkInterceptor by lazy { NetworkInterceptor(context, storage) }

    private val networkService: NetworkService by lazy {
        NetworkService(networkInterceptor, analyticsInterceptor, NetworkLimitationInterceptor())
    }

    val apiService: PLYApiRepository by lazy { PLYApiRepository(networkService) }

    /** The paywall host's client: placement, trigger and flow presentations. */
    val paywallRepository: PLYPaywallRepository by lazy {
        PLYPaywallRepository(PaywallService(networkInterceptor, analyticsInterceptor))
    }

    val redemptionManager: RedemptionManager by lazy { RedemptionManager() }

    val webCheckoutManager: WebCheckoutManager by lazy { WebCheckoutManager(apiService) }

    /** The configuration last loaded from the backend. */
    val configuration: PLYConfiguration get() = storage.configuration

    /** The products of the configuration, with their store prices once fetched. */
    var products: List<PLYProduct>
        get() = storage.products
        set(value) { storage.products = value }

    /** The language of the SDK's texts and requests: the device's. */
    val language: Locale = Locale.getDefault()

    val locale: Locale get() = language

    fun isLandscapeMode(): Boolean =
        context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** True once `Fenteno.start` has run with a context and an API key. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    /** True once the configuration has been loaded in this process. */
    @Volatile
    var isConfigured: Boolean = false
        private set

    private val configureMutex = Mutex()
    private var configurationJob: Job? = null
    private var initResult: PLYError? = null
    private var initDone = false
    private val initCallbacks = mutableListOf<PLYError?.() -> Unit>()

    /**
     * Initializes the SDK: storage, user ids, sessions through the process lifecycle. The
     * configuration starts when the app is visible (`PLYSessionManager.startSDK`, called by the
     * activity and process callbacks), or at once if it already is; [onInitialized] gets its result.
     */
    fun initialize(onInitialized: (PLYError?.() -> Unit)?) {
        onInitialized?.let { whenInitialized(it) }
        isInitialized = true
        applyUserSettings()
        loadStorage()
        PLYSessionManager.register()
        pendingDeeplink?.let { uri -> PLYDeeplinkManager.handle(uri, null) }
        fentenoScope.launch(Dispatchers.Main) {
            runCatching { ProcessLifecycleOwner.get().lifecycle.addObserver(PLYSessionManager) }
                .onFailure { PLYLogger.e("Unable to observe the process lifecycle", it) }
            if (PLYSessionManager.isApplicationVisible()) PLYSessionManager.startSDK()
        }
    }

    /**
     * Hands the storage classes their hooks into the SDK, then moves the files of older versions out of the
     * cache folder and reads what the SDK kept: consent, purchases and subscriptions.
     */
    private fun loadStorage() {
        StorageComponents.sessionStorageProvider = { PLYSessionManager.sessionStorage }
        StorageComponents.sharedStorageProvider = { storage }
        StorageComponents.planResolver = { vendorId -> products.flatMap { it.plans }.firstOrNull { it.vendorId == vendorId } }
        privacyManager.load()
        pendingDataProcessingPurposes?.let { privacyManager.setDataProcessingPurposes(it) }
        fentenoScope.launch(Dispatchers.IO) {
            context?.let { PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(it) }
            PLYPurchasesStorage.load()
            PLYActiveSubscriptionsStorage.load()
            PLYExpiredSubscriptionsStorage.load()
        }
    }

    private fun applyUserSettings() {
        pendingAnonymousUserId?.let { id ->
            if (overrideAnonymousUserId || !storage.hasAnonymousUserId()) storage.setAnonymousUserId(id)
        }
        pendingUserId?.let { storage.vendorUserId = it }
    }

    /** Calls [callback] with the start result, now if it is known, else when it is. */
    fun whenInitialized(callback: PLYError?.() -> Unit) {
        val result: PLYError?
        synchronized(initCallbacks) {
            if (!initDone) {
                initCallbacks.add(callback)
                return
            }
            result = initResult
        }
        callback(result)
    }

    private fun finishInitialization(error: PLYError?) {
        val callbacks: List<PLYError?.() -> Unit>
        synchronized(initCallbacks) {
            initDone = true
            initResult = error
            callbacks = initCallbacks.toList()
            initCallbacks.clear()
        }
        fentenoScope.launch(Dispatchers.Main) { callbacks.forEach { it(error) } }
    }

    /** True while the SDK is initialized and its configuration has not started. */
    fun waitingToConfigure(): Boolean = isInitialized && configurationJob == null

    /**
     * Runs the start sequence once: configuration, store, start events and products.
     */
    fun startConfiguration() {
        if (configurationJob != null) return
        configurationJob = fentenoScope.launch(Dispatchers.Default) {
            val start = System.currentTimeMillis()
            val error = try {
                init()
                null
            } catch (e: PLYError) {
                e
            } catch (e: Throwable) {
                PLYLogger.e("Fenteno SDK could not start", e)
                PLYError.Unknown(e as? Exception ?: RuntimeException(e))
            }
            PLYSessionManager.sdkStartDuration = System.currentTimeMillis() - start
            PLYSessionManager.sdkStartError = error?.message
            finishInitialization(error)
            // A redemption link that came before the configuration starts now, or fails with it.
            withContext(Dispatchers.Main) {
                if (isConfigured) redemptionManager.flushPendingRedemption() else redemptionManager.abandonPendingRedemption()
            }
        }
    }

    /**
     * Loads the configuration, selects the store, sends the start events and fetches the products.
     * Throws the [PLYError] of a failed configuration.
     */
    suspend fun init() {
        if (!configure()) throw PLYError.Network(message = "[init] Configuration could not be loaded")
        PLYStoreManager.checkAvailabilityOfInAppPurchase(context)
        if (!PLYSessionManager.sdkStarted) {
            PLYSessionManager.sdkStarted = true
            if (storage.isFirstLaunch()) PLYEventManager.newEvent(PLYEvent.AppInstalled)
            withContext(Dispatchers.Main) { PLYSessionManager.startNewSession() }
            PLYLogger.i("Fenteno SDK started")
        }
        PLYProductsManager.fetchProducts()
    }

    /**
     * Loads the configuration from the backend if it is not loaded yet. Returns whether it is.
     */
    suspend fun configure(): Boolean = configureMutex.withLock {
        if (isConfigured) return@withLock true
        try {
            apiService.getConfiguration()
            isConfigured = true
        } catch (e: PLYError) {
            PLYLogger.e("[configure] ${e.message}")
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("[configure] Configuration could not be loaded", e)
            throw PLYError.Network(message = e.message, throwable = e)
        }
        true
    }

    /**
     * After a login: the subscriptions of the previous user are dropped and those of [newUserId]
     * fetched again, with the expired-subscription and offer-eligibility facts of the session.
     */
    suspend fun migrateUser(oldUserId: String?, newUserId: String) {
        PLYLogger.d("User changed from ${oldUserId ?: "anonymous"} to $newUserId, refreshing subscriptions")
        refreshUserSubscriptions()
    }

    /**
     * After a logout: the subscriptions of the user are dropped and fetched again for the anonymous
     * user; with [clearUserAttributes] the user attributes are removed too.
     */
    suspend fun logoutUserTask(clearUserAttributes: Boolean) {
        if (clearUserAttributes) {
            PLYUserDataStorage.userData.userAttributes.toList().forEach { PLYUserDataStorage.removeUserAttribute(it.key) }
        }
        refreshUserSubscriptions()
    }

    private suspend fun refreshUserSubscriptions() {
        PLYUserSubscriptionsStorage.setActiveSubscriptions(emptyList())
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(emptyList())
        PLYSessionManager.clearSubscriptionsStorage()
        if (!isConfigured) return
        try {
            userSubscriptions(invalidateCache = true)
        } catch (e: Throwable) {
            PLYLogger.e("[refreshUserSubscriptions] Subscriptions could not be fetched", e)
        }
        PLYProductsManager.updateExpiredSubscription()
        PLYSessionManager.setOfferEligibility()
    }

    /** Runs [call], turning its failures into error responses (see `CoroutineScope.network`). */
    suspend fun <T : Any> network(call: suspend (CoroutineScope) -> Response<T>): Response<T> =
        fentenoScope.network(call)

    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer? = null) {
        val product = products.firstOrNull { product -> product.plans.any { it.vendorId == plan.vendorId } }
        if (product == null) {
            PLYLogger.e("Product not found for plan ${plan.vendorId}")
            return
        }
        PLYStoreManager.purchase(activity, plan, product, offer)
    }

    fun restorePurchases(silently: Boolean = false) = PLYStoreManager.restorePurchases(silently)

    suspend fun productForPlan(plan: PLYPlan): PLYProduct? =
        PLYProductsManager.allProducts().firstOrNull { product -> product.plans.any { it.vendorId == plan.vendorId } }

    /** The subscriptions the backend knows for this user, from its internal route. */
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData>? {
        val response = network { internalUserSubscriptionsResponse() }
        val body = response.body()
        if (!response.isSuccessful || body == null) return null
        return toSubscriptionData(body.subscriptions, PLYProductsManager.allProducts())
    }

    /** Matches each subscription to its plan and product; those of unknown plans are dropped. */
    private fun toSubscriptionData(subscriptions: List<PLYSubscription>, allProducts: List<PLYProduct>) =
        subscriptions.mapNotNull { subscription ->
            allProducts.firstNotNullOfOrNull { product ->
                product.plans.firstOrNull { it.id == subscription.planId }?.let { plan ->
                    PLYSubscriptionData(subscription.copy(plan = plan), plan, product)
                }
            }
        }

    /**
     * The user's active subscriptions and non-consumables. The cached list is returned unless it is
     * empty or [invalidateCache]; otherwise they are fetched from the backend, matched to the
     * loaded plans and products, and cached.
     */
    suspend fun userSubscriptions(invalidateCache: Boolean): List<PLYSubscriptionData> {
        configure()
        val cached = PLYUserSubscriptionsStorage.getActiveSubscriptions()
        if (!invalidateCache && cached.isNotEmpty()) return cached
        val response = network { fetchRemoteSubscriptionsResponse() }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            PLYLogger.e("[userSubscriptions] Subscriptions could not be fetched (${response.code()})")
            return cached
        }
        val allProducts = PLYProductsManager.allProducts()
        PLYUserSubscriptionsStorage.setActiveSubscriptions(toSubscriptionData(body.subscriptions, allProducts))
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(toSubscriptionData(body.expiredSubscriptions, allProducts))
        return PLYUserSubscriptionsStorage.getActiveSubscriptions()
    }
}
