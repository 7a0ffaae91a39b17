package io.fenteno.internal.contracts

import android.content.Context
import io.fenteno.ext.LogLevel
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import java.util.Locale

/**
 * Logging as the internal layers see it; implemented by `PLYManagerLoggerPortAdapter` over PLYLogger.
 */
internal interface LoggerPort {
    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG, sendToDiagnostic: Boolean = true)
    fun e(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)
    fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR)
    fun i(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)
    fun w(message: String, throwable: Throwable? = null, sendToDiagnostic: Boolean = true)
}

/**
 * The privacy decisions of `PLYPrivacyManager`, as read by the network and storage layers.
 */
internal interface PrivacyGates {
    fun disallowIdentification(): Boolean
    fun disallowUserAttributes(): Boolean
    fun disallowScreens(): Boolean
    fun disallowPlacements(): Boolean
    fun disallowCampaigns(): Boolean
    val dataProcessingPurposes: Set<DataProcessingPurpose>
    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean
}

/**
 * The store an app runs with, as far as request headers care.
 */
internal enum class StoreKind { GOOGLE_PLAY, HUAWEI_APP_GALLERY, AMAZON_APP_STORE }

/**
 * What `NetworkInterceptor` needs from the rest of the SDK to build its headers.
 */
internal interface NetworkContextPort {
    val storeKind: StoreKind?
    val storeName: String?
    val sessionId: String?
    val privacyGates: PrivacyGates
    val language: Locale
    val interceptedActionNames: List<String>
    val hasDefaultCallbackDismissHandler: Boolean
}

/**
 * The API key, time-out and base URLs that the repositories build their requests from.
 */
internal interface NetworkConfigurationPort {
    val apiKey: String?
    val networkTimeOut: Long
    val apiUrl: String
    val trackingUrl: String
    val paywallUrl: String
}

/** The public and vendor ids of one promotional offer. */
internal data class OfferIdentifiers(val publicId: String?, val vendorId: String?)

/** The public and vendor ids of one plan, with its offers. */
internal data class PlanIdentifiers(val publicId: String?, val vendorId: String?, val offers: List<OfferIdentifiers>)

/**
 * What the storage layer reaches of the SDK singletons.
 */
internal interface StorageDependenciesPort {
    val safeContext: Context?
    fun isInitialized(): Boolean
    val offeringMaxNumber: Int
    val privacyGates: PrivacyGates
    fun getNumberOfAppSessions(): Int
    suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers>
    fun isConfigured(): Boolean
    suspend fun configure(): Boolean
}

/**
 * What the billing layer reaches of `PLYManager`.
 */
internal interface BillingHostPort {
    fun requireContext(): Context
    val safeContext: Context?
    val isInitialized: Boolean
    fun getPendingTokens(): List<String>
    fun getPolicyUpgrade(): PLYPlanUpdatePolicy
    fun getPolicyDowngrade(): PLYPlanUpdatePolicy
    fun getPolicyEqgrade(): PLYPlanUpdatePolicy
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData>?
    fun savePendingToken(token: String)
    fun getProducts(): List<PLYProduct>
    fun getVendorUserId(): String?
}

/**
 * The ports that layers without access to the managers read: the managers' adapters.
 */
internal object PortHolder {
    val loggerPort: LoggerPort = io.fenteno.managers.PLYManagerLoggerPortAdapter

    val networkConfiguration: NetworkConfigurationPort = io.fenteno.managers.PLYNetworkConfigurationAdapter
}
