package io.fenteno.ext

import android.content.Context
import android.net.Uri
import io.fenteno.billing.Store
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYThemeMode
import java.util.UUID

@FentenoDsl
class FentenoBuilder {
    private var context: Context? = null
    private var apiKey: String? = null
    private var userId: String? = null
    private var anonymousUserId: UUID? = null
    private var overrideAnonymousUserId: Boolean = false
    /**
     * These fields are forwarded unconditionally in start(), so their initial values are sent even
     * when the DSL never sets them.
     */
    private var stores: List<Store> = emptyList()
    private var logLevel: LogLevel = LogLevel.ERROR
    private var logcatEnabled: Boolean = true
    private var allowDeeplink: Boolean = true
    private var allowCampaigns: Boolean = true
    private var automaticDeeplinkHandling: Boolean = true
    private var deeplinkUri: Uri? = null
    private var onInitialized: (PLYError?.() -> Unit)? = null
    private var webRedemptionListener: PLYWebRedemptionListener? = null
    private var appHandlesRedemptionAlert: Boolean = false
    private var runningMode: PLYRunningMode = PLYRunningMode.Observer
    /**
     * This records whether runningMode() was called, so that only an explicit choice reaches the
     * underlying builder and Observer is never forced onto it.
     */
    private var runningModeExplicitlySet: Boolean = false
    private var themeMode: PLYThemeMode? = null
    private var proxyApiUrl: String? = null
    /**
     * This is kept apart from proxyApiUrl, so that proxy(null) is still forwarded and differs from
     * never calling proxy().
     */
    private var proxyExplicitlySet: Boolean = false

    fun context(context: Context) = apply { this.context = context }
    fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
    fun userId(id: String?) = apply { this.userId = id }

    /**
     * Sets the anonymous user identifier.
     *
     * @param id UUID to use as the anonymous user id.
     * @param override whether [id] replaces an existing anonymous id.
     */
    fun anonymousUserId(id: UUID?, override: Boolean = false) = apply {
        this.anonymousUserId = id
        // The override flag goes back to false on every call that omits it, even if an earlier
        // call set it.
        this.overrideAnonymousUserId = override
    }
    fun stores(list: List<Store>) = apply { this.stores = list }
    fun logLevel(level: LogLevel) = apply { this.logLevel = level }
    fun logcatEnabled(enabled: Boolean) = apply { this.logcatEnabled = enabled }
    fun allowDeeplink(allow: Boolean) = apply { this.allowDeeplink = allow }
    fun allowCampaigns(allow: Boolean) = apply { this.allowCampaigns = allow }
    fun automaticDeeplinkHandling(enabled: Boolean) = apply { this.automaticDeeplinkHandling = enabled }
    fun handleDeeplink(uri: Uri?) = apply { this.deeplinkUri = uri }

    /**
     * Run in Observer mode (default) for read-only mode with advanced integration from a backend, or Full mode for complete SDK managed purchases.
     */
    fun runningMode(mode: PLYRunningMode) = apply {
        this.runningMode = mode
        this.runningModeExplicitlySet = true
    }
    fun themeMode(mode: PLYThemeMode) = apply { this.themeMode = mode }

    /**
     * Routes the Fenteno API requests under a base URL you operate.
     *
     * @param api Base URL the REST calls are routed under; must be an https URL.
     */
    fun proxy(
        api: String? = null
    ) = apply {
        this.proxyApiUrl = api
        // The flag is set even when api is null.
        this.proxyExplicitlySet = true
    }

    /**
     * Sets a listener to handle the result of a web redemption.
     * This listener will be called when the user completes a web redemption process.
     *
     * @param listener The listener to be called with the result of the web redemption.
     */
    fun webRedemptionListener(listener: PLYWebRedemptionListener?) = apply { this.webRedemptionListener = listener }

    /**
     * Sets a listener to handle the result of a web redemption, with the option to allow the app to handle the redemption alert.
     * This listener will be called when the user completes a web redemption process.
     *
     * @param appHandlesRedemptionAlert If true, the app will handle the redemption alert.
     * @param listener The listener to be called with the result of the web redemption.
     */
    fun webRedemptionListener(appHandlesRedemptionAlert: Boolean, listener: PLYWebRedemptionListener?) = apply {
        this.webRedemptionListener = listener
        // The single-argument overload leaves this flag at its previous value, false unless set
        // here.
        this.appHandlesRedemptionAlert = appHandlesRedemptionAlert
    }

    /**
     * Called when the SDK initialization completes.
     *
     * Triggered after Fenteno has attempted to initialize its core components.
     * If an [PLYError] is provided, the initialization failed. If null, it succeeded.
     *
     * @param handler Callback invoked with an [PLYError?] indicating failure or null if successful.
     */
    fun onInitialized(handler: (PLYError?.() -> Unit)?) = apply {
        this.onInitialized = handler
    }

    fun start(): Fenteno {
        // Without a context nothing is built or started; the callback gets PLYError.Configuration
        // and the same object is returned.
        val ctx = context ?: run {
            PLYLogger.e("Fenteno SDK cannot start: context is required. Call context(applicationContext) inside the Fenteno { } block.")
            onInitialized?.invoke(PLYError.Configuration)
            return Fenteno
        }
        Fenteno.Builder(ctx)
            .apiKey(apiKey ?: "")
            .userId(userId)
            .stores(stores)
            .logLevel(logLevel)
            .logcatEnabled(logcatEnabled)
            .allowDeeplink(allowDeeplink)
            .allowCampaigns(allowCampaigns)
            .automaticDeeplinkHandling(automaticDeeplinkHandling)
            .handleDeeplink(deeplinkUri)
            .webRedemptionListener(
                appHandlesRedemptionAlert,
                webRedemptionListener,
            ).apply {
                // Optional settings are forwarded only when present, and the override flag is sent
                // together with its id.
                anonymousUserId?.let { anonymousUserId(it, overrideAnonymousUserId) }
                themeMode?.let { themeMode(it) }

                if (runningModeExplicitlySet) runningMode(runningMode)
                if (proxyExplicitlySet) proxy(proxyApiUrl)
            }
            .build()
        // Start runs only after build(), so initialization sees the configuration above, and
        // onInitialized receives its result.
        Fenteno.start(onInitialized)
        return Fenteno
    }
}
