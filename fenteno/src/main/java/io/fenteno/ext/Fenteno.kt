package io.fenteno.ext

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.lifecycle.MutableLiveData
import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Marks the receivers of the `Fenteno { }` configuration block, so that an inner block cannot call
 * the members of an outer one by accident.
 */
@DslMarker
annotation class FentenoDsl

/**
 * Configures the SDK in one block; the `.start()` that follows starts it, once:
 * `Fenteno { context(applicationContext); apiKey(key); stores(listOf(store)); onInitialized { } }.start()`.
 * Without `.start()` nothing is applied or started.
 */
fun Fenteno(block: FentenoBuilder.() -> Unit): FentenoBuilder = FentenoBuilder().apply(block)

/**
 * Receives each change of the purchase state.
 */
fun interface PLYPurchaseListener {
    fun onPurchaseStateChanged(state: State)
}

/**
 * The SDK's entry point: its configuration, set once through [Builder] (or the `Fenteno { }`
 * block), the listeners the app hands in, and the catalog and entitlement look-ups.
 */
object Fenteno {

    /** The version of this SDK, sent with the debug data. */
    const val sdkVersion: String = "6.1.0"

    /** The app's API key; its SHA-1 names the app in the backend routes. */
    var apiKey: String? = null
        internal set

    /**
     * The backend the SDK talks to. Set it before [start]: the network clients read it when they
     * are built. [PLYAPIEnvironment.Custom] points the SDK at other base URLs.
     */
    var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production

    /** Time-out of the network calls, in milliseconds. */
    var networkTimeOut: Long = 10_000L

    /** Observer (default) only observes purchases; Full also makes and validates them. */
    var runningMode: PLYRunningMode = PLYRunningMode.Observer
        internal set

    /** The technology of the app; wrapper SDKs set it with [sdkBridgeVersion]. */
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    /** The version of the wrapper SDK that calls this one, if any. */
    var sdkBridgeVersion: String? = null

    var themeMode: PLYThemeMode = PLYThemeMode.SYSTEM
        internal set

    /** Messages below this level are not written to logcat. */
    var logLevel: LogLevel = LogLevel.ERROR

    var logcatEnabled: Boolean = true

    /** Whether the SDK's logs are kept in the diagnostics file that is uploaded. */
    var recordLogs: Boolean = false

    /** Whether the SDK may open its deeplinks (`ply/…`). */
    var allowDeeplink: Boolean = true

    /** Whether campaigns may display paywalls. */
    var allowCampaigns: Boolean = true

    /** Whether the SDK reads deeplinks from the intents of the resumed activities. */
    var automaticDeeplinkHandling: Boolean = true

    var webRedemptionListener: PLYWebRedemptionListener? = null

    /** When true, the app shows the outcome of a web redemption itself. */
    var appHandlesRedemptionAlert: Boolean = false

    var uiHandler: PLYUIHandler? = null

    var eventListener: EventListener? = null

    var purchaseListener: PLYPurchaseListener? = null

    var userAttributeListener: UserAttributeListener? = null

    /** Supplies the app's own screen for a client presentation (type CLIENT) shown by the SDK. */
    var customScreenProvider: PLYCustomScreenProvider?
        get() = PLYFlowManager.customScreenProvider
        set(value) { PLYFlowManager.customScreenProvider = value }

    /** A factory of the view that renders Lottie animations. */
    var lottieView: (() -> View?)? = null

    /** The video player: a class name or a view. */
    var playerView: Any? = null

    /** The anonymous id of the user, made on first use and kept in storage. */
    val anonymousUserId: String
        get() = PLYManager.storage.getAnonymousUserId()

    /** The last plan bought through the SDK, or null after a failure. */
    internal val mutableDataPurchase = MutableLiveData<PLYPlan?>()

    /** The state of the purchase in progress. */
    val purchaseState get() = PLYStoreManager.getPurchaseState()

    /** The state of the purchase in progress, for observers of LiveData. */
    val purchaseStateLiveData get() = PLYStoreManager.getPurchaseStateLiveData()

    /** The value of the user attribute [key] (a String, Boolean, Int, Float, Date or Array), or null. */
    fun userAttribute(key: String): Any? = PLYUserDataStorage.getUserAttribute(key)

    /**
     * Sets the user attribute [key] with source APP; [userAttributeListener] hears of it. An
     * [PLYDataProcessingLegalBasis.OPTIONAL] attribute is not stored while the user disallows personalization.
     */
    fun setUserAttribute(
        key: String,
        value: PLYUserAttributeValue,
        dataProcessingLegalBasis: PLYDataProcessingLegalBasis,
    ) = PLYUserDataStorage.setUserAttribute(key, value, dataProcessingLegalBasis, PLYUserAttributeSource.APP)

    /** Removes the user attribute [key], if set, with source APP. */
    fun removeUserAttribute(key: String) = PLYUserDataStorage.removeUserAttribute(key, PLYUserAttributeSource.APP)

    /** True while no vendor user id is set. */
    fun isAnonymous(): Boolean = PLYManager.storage.getVendorUserId() == null

    /**
     * Identifies the user as [userId] (placeholders such as "null" or "0" are refused). [callback] gets
     * whether the purchases made while anonymous were transferred to this user.
     */
    fun userLogin(userId: String, callback: ((restored: Boolean) -> Unit)? = null) =
        PLYUserManager.loginUser(userId, callback)

    /** Forgets the vendor user id; with [clearUserAttributes] the user attributes are removed too. */
    fun userLogout(clearUserAttributes: Boolean = false) = PLYUserManager.logoutUser(clearUserAttributes)

    /**
     * The purposes the user did not allow; what they restrict is purged. Set before [start], they
     * are applied once the SDK has loaded its privacy settings.
     */
    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        if (PLYManager.isInitialized) {
            PLYManager.privacyManager.setDataProcessingPurposes(purposes)
        } else {
            PLYManager.pendingDataProcessingPurposes = purposes
        }
    }

    /** Adds a listener that gets every message of the SDK's logs, whatever [logLevel]. */
    fun addLogger(logger: PLYLogging) {
        PLYLogger.loggers.add(logger)
    }

    fun removeLogger(logger: PLYLogging) {
        PLYLogger.loggers.remove(logger)
    }

    /**
     * Hands the paywall actions of [actionType] to [interceptor], which answers SUCCESS (the app did
     * the work), FAILED, or NOT_HANDLED (the SDK goes on). One interceptor per action class.
     */
    fun setPaywallActionsInterceptor(actionType: KClass<out PLYPresentationAction>, interceptor: PLYActionInterceptorCallback) {
        PLYPresentationViewController.registerInterceptor(actionType) { info, action ->
            suspendCancellableCoroutine { continuation ->
                interceptor.onIntercept(info, action) { result -> if (continuation.isActive) continuation.resume(result) }
            }
        }
    }

    fun removePaywallActionsInterceptor(actionType: KClass<out PLYPresentationAction>) =
        PLYPresentationViewController.removeInterceptor(actionType)

    /**
     * Starts the SDK with the configuration set by [Builder]. [onInitialized] gets null once the
     * configuration and products are loaded, or the error; without a context or an API key it gets
     * [PLYError.Configuration] and the SDK stays inert. A second call once started only hands
     * [onInitialized] the result of the first start. Apps start through `Fenteno { … }.start()`.
     */
    @Synchronized
    internal fun start(onInitialized: (PLYError?.() -> Unit)? = null) {
        if (PLYManager.isInitialized) {
            onInitialized?.let { PLYManager.whenInitialized(it) }
            return
        }
        if (PLYManager.safeContext == null) {
            PLYLogger.e("Fenteno SDK cannot start: context is required. Call context(applicationContext) inside the Fenteno { } block.")
            onInitialized?.invoke(PLYError.Configuration)
            return
        }
        if (apiKey.isNullOrBlank()) {
            PLYLogger.e("Fenteno SDK cannot start: apiKey is required. Call apiKey(...) inside the Fenteno { } block.")
            onInitialized?.invoke(PLYError.Configuration)
            return
        }
        if (runningMode == PLYRunningMode.Full && PLYStoreManager.availableStores.isEmpty()) {
            PLYLogger.w("PLYRunningMode.Full is set without any store: purchases cannot be validated.")
        }
        PLYManager.initialize(onInitialized)
    }

    /** The plan of this vendor id, from the loaded products. */
    suspend fun plan(planVendorId: String?): PLYPlan? {
        if (planVendorId == null) return null
        return allProducts().flatMap { it.plans }.firstOrNull { it.vendorId == planVendorId }
    }

    /** The product of this vendor id, from the loaded products. */
    suspend fun product(productVendorId: String): PLYProduct? =
        allProducts().firstOrNull { it.vendorId == productVendorId }

    /** All products of the configuration, with their store prices. */
    suspend fun allProducts(): List<PLYProduct> = PLYProductsManager.allProducts(fetch = true)

    /** The subscriptions and non-consumables the user owns; [invalidateCache] asks the backend again. */
    suspend fun userSubscriptions(invalidateCache: Boolean = false): List<PLYSubscriptionData> =
        PLYManager.userSubscriptions(invalidateCache)

    /** [userSubscriptions] for callers that cannot suspend: the list goes to [listener] on the main thread. */
    @JvmOverloads
    fun userSubscriptions(listener: SubscriptionsListener, invalidateCache: Boolean = false) {
        fentenoScope.launch {
            runCatching { PLYManager.userSubscriptions(invalidateCache) }
                .onSuccess { listener.onSuccess(it) }
                .onFailure { listener.onFailure(it) }
        }
    }

    /**
     * Sets the configuration before [start]; every method returns the builder. `FentenoBuilder`
     * (the `Fenteno { }` block) forwards its settings here.
     */
    internal class Builder(private val context: Context) {
        private var apiKey: String? = null
        private var userId: String? = null
        private var anonymousUserId: UUID? = null
        private var overrideAnonymousUserId = false
        private var stores: List<Store> = emptyList()
        private var logLevel: LogLevel = LogLevel.ERROR
        private var logcatEnabled = true
        private var allowDeeplink = true
        private var allowCampaigns = true
        private var automaticDeeplinkHandling = true
        private var deeplinkUri: Uri? = null
        private var webRedemptionListener: PLYWebRedemptionListener? = null
        private var appHandlesRedemptionAlert = false
        private var themeMode: PLYThemeMode? = null
        private var runningMode: PLYRunningMode? = null
        private var proxyApiUrl: String? = null
        private var proxySet = false

        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun userId(userId: String?) = apply { this.userId = userId }
        fun stores(stores: List<Store>) = apply { this.stores = stores }
        fun logLevel(level: LogLevel) = apply { this.logLevel = level }
        fun logcatEnabled(enabled: Boolean) = apply { this.logcatEnabled = enabled }
        fun allowDeeplink(allow: Boolean) = apply { this.allowDeeplink = allow }
        fun allowCampaigns(allow: Boolean) = apply { this.allowCampaigns = allow }
        fun automaticDeeplinkHandling(enabled: Boolean) = apply { this.automaticDeeplinkHandling = enabled }
        fun handleDeeplink(uri: Uri?) = apply { this.deeplinkUri = uri }
        fun webRedemptionListener(appHandlesRedemptionAlert: Boolean, listener: PLYWebRedemptionListener?) = apply {
            this.appHandlesRedemptionAlert = appHandlesRedemptionAlert
            this.webRedemptionListener = listener
        }
        fun anonymousUserId(id: UUID, override: Boolean) = apply {
            this.anonymousUserId = id
            this.overrideAnonymousUserId = override
        }
        fun themeMode(mode: PLYThemeMode) = apply { this.themeMode = mode }
        fun runningMode(mode: PLYRunningMode) = apply { this.runningMode = mode }

        /** Routes the API calls under [api] (https only); null goes back to the environment's URL. */
        fun proxy(api: String?) = apply {
            this.proxyApiUrl = api
            this.proxySet = true
        }

        /**
         * Applies the configuration to [Fenteno] and hands the context and stores to the managers.
         */
        fun build(): Fenteno {
            if (PLYManager.isInitialized) {
                PLYLogger.w("Fenteno is already started: the settings of this Fenteno { } block are ignored.")
                return Fenteno
            }
            Fenteno.apiKey = apiKey
            Fenteno.logLevel = logLevel
            Fenteno.logcatEnabled = logcatEnabled
            Fenteno.allowDeeplink = allowDeeplink
            Fenteno.allowCampaigns = allowCampaigns
            Fenteno.automaticDeeplinkHandling = automaticDeeplinkHandling
            Fenteno.webRedemptionListener = webRedemptionListener
            Fenteno.appHandlesRedemptionAlert = appHandlesRedemptionAlert
            themeMode?.let { Fenteno.themeMode = it }
            runningMode?.let { Fenteno.runningMode = it }
            if (proxySet) {
                val current = Fenteno.environment
                val api = proxyApiUrl?.let { normalizeProxyApiUrl(it) }
                if (proxyApiUrl == null || api != null) {
                    Fenteno.environment = PLYAPIEnvironment.Custom(
                        api ?: PLYAPIEnvironment.Production.apiUrl,
                        current.trackingUrl,
                        current.paywallUrl,
                    )
                }
            }
            PLYManager.setContext(context.applicationContext ?: context)
            PLYStoreManager.availableStores.clear()
            PLYStoreManager.availableStores.addAll(stores)
            PLYManager.pendingUserId = PLYUserManager.properUserIdValue(userId)
            PLYManager.pendingAnonymousUserId = anonymousUserId?.toString()
            PLYManager.overrideAnonymousUserId = overrideAnonymousUserId
            PLYManager.pendingDeeplink = deeplinkUri
            return Fenteno
        }
    }
}
