/*
 * Decorates every outgoing OkHttp request with identity, version, store, privacy and capability
 * headers, then passes it down the chain. Package info and the app label are read once when the
 * interceptor is built. The User-Agent is assembled on the first request and then reused, so later
 * changes to running mode, store name or bridge version never reach it. All other header values
 * are read from Fenteno, PLYManager.networkContext and storage again on each request. A failure
 * while adding headers is logged, and the request still goes out.
 */
package io.fenteno.network

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.PLYAppTechnology
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.managers.PLYManager
import io.fenteno.models.privacy.toMinifiedJson
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.toMinifiedJson
import io.fenteno.storage.userData.PLYUserDataStorage

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

@ExcludeGenerated
internal class NetworkInterceptor(
    private val context: Context?,
    private val storage: PLYStorage,
) : Interceptor {

    /**
     * Read once at construction. It stays null when context is null or the lookup throws; the
     * package header then carries an empty string and the version header is left out.
     */
    private val cachedPackageInfo: PackageInfo? = try {
        context?.packageManager?.getPackageInfo(context.packageName, 0)
    } catch (_: Throwable) {
        null
    }

    /**
     * Null on any failure, which drops the AppName segment from the User-Agent.
     */
    private val cachedAppLabel: String? = try {
        context?.let { ctx ->
            ctx.applicationInfo?.let { ctx.packageManager?.getApplicationLabel(it)?.toString() }
        }
    } catch (_: Throwable) {
        null
    }

    // Built on first use, once the SDK configuration is available.
    internal val userAgent: String by lazy { buildUserAgent() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()

        // Headers added before a throw stay on the builder, so a failing value cuts the header set
        // short instead of blocking the call.
        try {
            addHeaders(request, chain.request().url.toString())
        } catch (e: Throwable) {
            PLYLogger.e("Error building headers", e)
        }

        return chain.proceed(request.build())
    }

    private fun addHeaders(request: Request.Builder, url: String) {
        // header() replaces any User-Agent already on the request, while the calls below use
        // addHeader, which appends.
        request.header("User-Agent", userAgent)
        request.addHeader("Accept-Language", getLanguage())

        request.addHeader("X-API-VERSION", API_VERSION)

        val appPackage = cachedPackageInfo?.packageName ?: ""
        // Only the header name depends on the store; Huawei and Amazon get their own names and
        // every other store kind uses the Android one, all with the same package value.
        when (PLYManager.networkContext.storeKind) {
            StoreKind.HUAWEI_APP_GALLERY -> request.addHeader("X-HUAWEI-APP-PACKAGE-ID", appPackage)
            StoreKind.AMAZON_APP_STORE -> request.addHeader("X-AMAZON-APP-PACKAGE-ID", appPackage)
            else -> request.addHeader("X-ANDROID-APP-PACKAGE-ID", appPackage)
        }

        Fenteno.apiKey?.let {
            request.addHeader("X-API-KEY", it)
        }

        cachedPackageInfo?.versionName?.let {
            request.addHeader("X-APPLICATION-VERSION", it)
        }

        request.addHeader("X-SDK-VERSION", "6.1.0")

        Fenteno.sdkBridgeVersion?.let { request.addHeader("X-SDK-BRIDGE-VERSION", it) }
        request.addHeader("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)

        request.addHeader("X-USER-ANONYMOUS-ID", Fenteno.anonymousUserId)

        request.addHeader("X-SDK-RUNNING-MODE", Fenteno.runningMode.name)

        PLYManager.networkContext.storeName?.let {
            request.addHeader("X-STORE-NAME", it)
        }

        PLYManager.networkContext.sessionId?.let {
            request.addHeader("X-SESSION-ID", it)
        }

        // UserLogin & anonymous data
        val isDoNotTrackUserVendorIdFlagPresent = PLYManager.networkContext.privacyGates.disallowIdentification()
        // The vendor id is withheld only when the privacy gate disallows identification and the
        // URL is also restricted. For example, with the gate set, a "/flows" URL gets no vendor
        // id, while a URL matching no section still gets it.
        val hasIdentificationRestriction = hasIdentificationRestriction(url)

        // X-IS-LOGGED-IN is "1" whenever an encoded vendor id is stored, even when the id itself
        // is withheld.
        storage.getVendorUserIdEncoded()?.let { vendorId ->
            request.addHeader("X-IS-LOGGED-IN", "1")

            if (!isDoNotTrackUserVendorIdFlagPresent || !hasIdentificationRestriction) {
                request.addHeader("X-USER-VENDOR-ID", vendorId)
            }
        } ?: request.addHeader("X-IS-LOGGED-IN", "0")

        val doNotTrackUserVendorIdFlagIsPresent = if (isDoNotTrackUserVendorIdFlagPresent) "1" else "0"
        request.addHeader("X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID", doNotTrackUserVendorIdFlagIsPresent)

        // Offerings and revoked purposes are serialized to minified JSON so they fit in a single
        // header value.
        request.addHeader("X-OFFERING", PLYUserDataStorage.getInternalDynamicOfferings().toMinifiedJson())
        request.addHeader(
            "X-PRIVACY-CONSENT-REVOKED-FEATURES",
            PLYManager.networkContext.privacyGates.dataProcessingPurposes.toMinifiedJson(),
        )
        request.addHeader("X-IMPLEMENTED-METHODS", implementedMethods())
    }

    /**
     * Example for a Flutter app with no bridge version and no store name: "Fenteno/6.1.0
     * Flutter/unknown Mode/<mode> Android/<release> Device/<maker>_<model> ... okhttp/4.12.0".
     */
    private fun buildUserAgent(): String = buildString {
        append("Fenteno/6.1.0")
        when (Fenteno.appTechnology) {
            PLYAppTechnology.FLUTTER -> append(" Flutter/").append(Fenteno.sdkBridgeVersion ?: "unknown")
            PLYAppTechnology.REACT_NATIVE -> append(" ReactNative/").append(Fenteno.sdkBridgeVersion ?: "unknown")
            PLYAppTechnology.CORDOVA -> append(" Cordova/").append(Fenteno.sdkBridgeVersion ?: "unknown")
            PLYAppTechnology.UNITY -> append(" Unity/").append(Fenteno.sdkBridgeVersion ?: "unknown")
            // Native apps add no technology segment, so "Mode/" follows the SDK token directly.
            PLYAppTechnology.NATIVE -> Unit
        }
        append(" Mode/").append(Fenteno.runningMode.name)
        PLYManager.networkContext.storeName?.let { append(" Store/").append(it) }
        append(" Android/").append(Build.VERSION.RELEASE)
        // Sanitizing keeps device names with spaces valid inside the header, e.g. model "Pixel 7
        // Pro" becomes "Pixel_7_Pro".
        append(" Device/").append(sanitize(Build.MANUFACTURER)).append('_').append(sanitize(Build.MODEL))
        cachedAppLabel?.let { append(" AppName/").append(sanitize(it)) }
        cachedPackageInfo?.versionName?.let { append(" AppVersion/").append(sanitize(it)) }
        append(" okhttp/").append(OKHTTP_VERSION)
    }

    /**
     * Replaces each disallowed character with one underscore, so the length is preserved; "Café 2"
     * becomes "Caf__2".
     */
    private fun sanitize(value: String): String = value.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    /**
     * Builds a comma-separated list in a fixed order, with the theme mode always first. For
     * example, a set event listener and one intercepted action named "x" give
     * "THEME_MODE_<mode>,EVENT_DELEGATE,INTERCEPTOR_x".
     */
    private fun implementedMethods(): String {
        val methods = arrayListOf<String>()
        methods.add("THEME_MODE_${Fenteno.themeMode.name}")

        if (Fenteno.lottieView != null) methods.add("LOTTIE")
        if (Fenteno.uiHandler != null) methods.add("UI_HANDLER")
        if (Fenteno.eventListener != null) methods.add("EVENT_DELEGATE")
        if (Fenteno.purchaseListener != null) methods.add("PURCHASE_DELEGATE")
        if (Fenteno.userAttributeListener != null) methods.add("USER_ATTRIBUTE_DELEGATE")

        PLYManager.networkContext.interceptedActionNames.forEach { methodName ->
            methods.add("INTERCEPTOR_$methodName")
        }

        if (PLYManager.networkContext.hasDefaultCallbackDismissHandler) methods.add("DEFAULT_PRESENTATION_DISMISSED_HANDLER")
        if (Fenteno.allowDeeplink) methods.add("CAN_OPEN_DEEPLINK")

        return methods.joinToString(",")
    }

    /**
     * Case-insensitive substring match against the full URL, query included, so a matching word
     * anywhere in the URL counts.
     */
    private fun hasIdentificationRestriction(url: String): Boolean {
        val listOfIdentificationForbiddenURLSections = arrayListOf("configuration", "/events", "/flows", "/presentations/")
        listOfIdentificationForbiddenURLSections.forEach {
            if (url.contains(it, ignoreCase = true))
                return true
        }
        return false
    }

    private fun getLanguage(): String {
        val deviceLocale = PLYManager.networkContext.language
        val regionalLanguages = PLYManager.configuration.regionalLanguages

        val normalizedDeviceLanguage = deviceLocale.toString()
            .lowercase(Locale.ROOT)
            .replace("_", "-")

        // The locale string is lowercased and its underscores become hyphens before comparison. A
        // device locale pt_BR becomes "pt-br" and matches a regional entry "pt-BR"; the header
        // then carries the raw "pt_BR".
        val hasRegionalLanguage = regionalLanguages.any { regional ->
            regional.lowercase(Locale.ROOT) == normalizedDeviceLanguage
        }

        return when {
            hasRegionalLanguage -> deviceLocale.toString()
            // Comparing against Locale(...).language matches whichever form Locale normalizes the
            // legacy code to, and the header then sends the modern code.
            deviceLocale.language == Locale(LEGACY_HEBREW_LANGUAGE).language -> HEBREW_LANGUAGE
            deviceLocale.language == Locale(LEGACY_INDONESIAN_LANGUAGE).language -> INDONESIAN_LANGUAGE
            deviceLocale.language == Locale(LEGACY_YIDDISH_LANGUAGE).language -> YIDDISH_LANGUAGE
            else -> deviceLocale.language
        }
    }

    private companion object {
        const val API_VERSION = "4"
        const val OKHTTP_VERSION = "4.12.0"

        const val LEGACY_HEBREW_LANGUAGE = "iw"
        const val HEBREW_LANGUAGE = "he"

        const val LEGACY_INDONESIAN_LANGUAGE = "in"
        const val INDONESIAN_LANGUAGE = "id"

        const val LEGACY_YIDDISH_LANGUAGE = "ji"
        const val YIDDISH_LANGUAGE = "yi"
    }
}
