/*
 * Adds identifying, privacy and capability headers to every outgoing OkHttp request and builds the
 * User-Agent string. Package info and the app label are read from the Context once, at
 * construction, and then reused. The User-Agent is assembled lazily from those values and global
 * SDK state. Each intercept copies the request and runs addHeaders, which reads live values from
 * Fenteno, the store, session and privacy managers and the injected storage, then proceeds with
 * the request. The vendor user id is withheld only when identification is disallowed and the URL
 * matches one of the restricted endpoint fragments.
 */
package io.fenteno.network

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.PLYAppTechnology
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.privacy.toMinifiedJson
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.toMinifiedJson
import io.fenteno.views.presentation.PLYPresentationViewController
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Locale

@ExcludeGenerated
internal class NetworkInterceptor(
    private val context: Context?,
    private val storage: PLYStorage
) : Interceptor {

    // Cache package info once instead of querying the PackageManager on every request
    private val cachedPackageInfo: PackageInfo? = try {
        // Null when context is null, and also null when the lookup throws. In that case the
        // package id header is sent empty and both app version values are left out.
        context?.packageManager?.getPackageInfo(context.packageName, 0)
    } catch (e: Throwable) {
        null
    }

    // Cache application label once for the User-Agent
    private val cachedAppLabel: String? = try {
        // A null context, a missing applicationInfo or a throwing lookup each leave the label
        // null, which drops the AppName part from the User-Agent.
        context?.applicationInfo?.let {
            context.packageManager?.getApplicationLabel(it)?.toString()
        }
    } catch (e: Throwable) {
        null
    }

    // User-Agent is built once, on first use
    internal val userAgent: String by lazy { buildUserAgent() }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Headers go onto a builder copied from the original request. The URL for the endpoint
        // check is taken from the unmodified original.
        val request = chain.request().newBuilder()

        // A failure while collecting header values is logged and swallowed. The request still goes
        // out, carrying whatever headers were added before the throw.
        try {
            addHeaders(request, chain.request().url.toString())
        } catch (e: Throwable) {
            PLYLogger.e("Error building headers", e)
        }

        return chain.proceed(request.build())
    }

    private fun addHeaders(request: Request.Builder, url: String) {
        // header() replaces any User-Agent already on the request. The addHeader calls below
        // append next to any existing values with the same name.
        request.header("User-Agent", userAgent)
        request.addHeader("Accept-Language", getLanguage())
        request.addHeader("X-API-VERSION", "4")
        val appPackage = cachedPackageInfo?.packageName ?: ""
        // The package id header name depends on the store. A null storeType falls to the else
        // branch and sends X-ANDROID-APP-PACKAGE-ID.
        if (PLYStoreManager.storeType == StoreType.HUAWEI_APP_GALLERY) {
            request.addHeader("X-HUAWEI-APP-PACKAGE-ID", appPackage)
        } else if (PLYStoreManager.storeType == StoreType.AMAZON_APP_STORE) {
            request.addHeader("X-AMAZON-APP-PACKAGE-ID", appPackage)
        } else {
            request.addHeader("X-ANDROID-APP-PACKAGE-ID", appPackage)
        }
        // The API key, version name, bridge version, store and session id each add their header
        // only when non-null.
        Fenteno.apiKey?.run {
            request.addHeader("X-API-KEY", this)
        }
        cachedPackageInfo?.versionName?.let {
            request.addHeader("X-APPLICATION-VERSION", it)
        }
        request.addHeader("X-SDK-VERSION", "5.7.2")
        Fenteno.sdkBridgeVersion?.let {
            request.addHeader("X-SDK-BRIDGE-VERSION", it)
        }
        request.addHeader("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)
        request.addHeader("X-USER-ANONYMOUS-ID", Fenteno.anonymousUserId)
        request.addHeader("X-SDK-RUNNING-MODE", Fenteno.runningMode.name)
        PLYStoreManager.storeType?.let {
            request.addHeader("X-STORE-NAME", it.toString())
        }
        PLYSessionManager.sessionId?.let {
            request.addHeader("X-SESSION-ID", it.toString())
        }

        // Example: with identification disallowed and a URL containing "/events", a stored vendor
        // id yields X-IS-LOGGED-IN 1 but no X-USER-VENDOR-ID. The same URL with identification
        // allowed sends both headers.
        val doNotTrack = PLYManager.privacyManager.disallowIdentification()
        val hasIdentificationRestriction = hasIdentificationRestriction(url)

        storage.vendorUserIdEncoded?.let {
            request.addHeader("X-IS-LOGGED-IN", "1")

            // skip the vendor id when identification is disallowed and the url is restricted
            if (!doNotTrack || !hasIdentificationRestriction) {
                request.addHeader("X-USER-VENDOR-ID", it)
            }
        } ?: run {
            request.addHeader("X-IS-LOGGED-IN", "0")
        }

        // Sent on every request, whether or not a vendor id is stored.
        request.addHeader("X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID", if (doNotTrack) "1" else "0")

        // Offerings and consent purposes are serialized to minified JSON and sent as single header
        // values.
        val offerings = PLYUserDataStorage.getInternalDynamicOfferings().toMinifiedJson()
        request.addHeader("X-OFFERING", offerings)

        val consent = PLYManager.privacyManager.dataProcessingPurposes.toMinifiedJson()
        request.addHeader("X-PRIVACY-CONSENT-REVOKED-FEATURES", consent)

        request.addHeader("X-IMPLEMENTED-METHODS", implementedMethods())
    }

    /**
     * Runs once through the lazy delegate. Later changes to app technology, bridge version,
     * running mode or store stay out of it until a new interceptor is built. Shape:
     * "Fenteno/5.7.2 Flutter/unknown Mode/… Store/… Android/… Device/… AppName/… AppVersion/…
     * okhttp/4.12.0".
     */
    private fun buildUserAgent(): String {
        val ua = StringBuilder()

        // Fenteno Identification
        ua.append("Fenteno/5.7.2")

        // App Technology and Bridge Version
        when (Fenteno.appTechnology) {
            PLYAppTechnology.NATIVE -> {}
            // A null bridge version renders as "unknown", giving " Flutter/unknown". NATIVE
            // appends nothing.
            PLYAppTechnology.FLUTTER -> ua.append(" Flutter/${Fenteno.sdkBridgeVersion.orUnknown()}")
            PLYAppTechnology.REACT_NATIVE -> ua.append(" ReactNative/${Fenteno.sdkBridgeVersion.orUnknown()}")
            PLYAppTechnology.CORDOVA -> ua.append(" Cordova/${Fenteno.sdkBridgeVersion.orUnknown()}")
            PLYAppTechnology.UNITY -> ua.append(" Unity/${Fenteno.sdkBridgeVersion.orUnknown()}")
        }

        // Running Mode
        ua.append(" Mode/${Fenteno.runningMode.name}")

        // Store Type
        PLYStoreManager.storeType?.let {
            // Store is omitted when storeType is still null at the moment the User-Agent is first
            // built.
            ua.append(" Store/${it.name}")
        }

        // Android Info
        ua.append(" Android/${Build.VERSION.RELEASE}")

        // Device Info
        ua.append(" Device/${Build.MANUFACTURER.sanitize()}_${Build.MODEL.sanitize()}")

        // App Name
        cachedAppLabel?.let { ua.append(" AppName/${it.sanitize()}") }

        // App Version (from cached PackageInfo)
        cachedPackageInfo?.versionName?.let { ua.append(" AppVersion/${it.sanitize()}") }

        // OkHttp Version
        ua.append(" okhttp/4.12.0")
        return ua.toString()
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore.
     * For example, "Pixel 7 Pro" turns into "Pixel_7_Pro", so spaces and slashes cannot split a
     * User-Agent token.
     */
    private fun String.sanitize(): String = replace(Regex("[^a-zA-Z0-9._-]"), "_")

    private fun String?.orUnknown(): String = this ?: "unknown"

    /**
     * Returns a comma-separated list that always starts with THEME_MODE_ plus the mode name. One
     * flag follows for each hook or setting that is present, in the fixed order below. With only a
     * Lottie view set and deeplinks allowed, the list ends ",LOTTIE,CAN_OPEN_DEEPLINK".
     */
    private fun implementedMethods(): String {
        val methods = mutableListOf<String>()

        methods.add("THEME_MODE_" + Fenteno.themeMode.name)
        if (Fenteno.lottieView != null) {
            methods.add("LOTTIE")
        }
        if (Fenteno.uiHandler != null) {
            methods.add("UI_HANDLER")
        }
        if (Fenteno.eventListener != null) {
            methods.add("EVENT_DELEGATE")
        }
        if (Fenteno.purchaseListener != null) {
            methods.add("PURCHASE_DELEGATE")
        }
        if (Fenteno.userAttributeListener != null) {
            methods.add("USER_ATTRIBUTE_DELEGATE")
        }

        if (PLYPresentationViewController.paywallActionHandler != null) {
            methods.add("PAYWALL_ACTION_INTERCEPTOR")
        }

        // if default presentation callback is set add it to the methods
        if (PLYPresentationViewController.defaultCallbackResultHandler != null) {
            methods.add("DEFAULT_PRESENTATION_RESULT_HANDLER")
        }

        if (Fenteno.allowDeeplink) {
            methods.add("CAN_OPEN_DEEPLINK")
        }

        return methods.joinToString(",")
    }

    /**
     * Matches case-insensitive substrings against the whole URL string, query included. A URL
     * containing "Configuration" anywhere, or "/PRESENTATIONS/", counts as restricted.
     */
    private fun hasIdentificationRestriction(url: String): Boolean {
        return arrayListOf(
            "configuration",
            "/events",
            "/flows",
            "/presentations/",
            "presentations_preview"
        ).any { endpoint ->
            url.contains(endpoint, ignoreCase = true)
        }
    }

    /**
     * Example: for locale en_US with "en-US" in regionalLanguages, both sides compare as "en-us"
     * and the result is "en_US" unchanged. Without that entry the result is the base language
     * "en".
     */
    private fun getLanguage(): String {
        val locale = PLYManager.getLanguage()

        val pref = storage.configuration.regionalLanguages
        val language = locale.toString().lowercase().replace("_", "-")

        // Exact match → send the full locale string
        if (pref.any { it.lowercase() == language }) return locale.toString()

        // Otherwise send the base language
        val baseLanguage = locale.language
        // Map deprecated language codes
        return when (baseLanguage) {
            // Each branch compares against what Locale reports for iw, in and ji, and sends he, id
            // and yi instead. Any other base language is returned as is.
            Locale("iw").language -> "he"  // Hebrew
            Locale("in").language -> "id"  // Indonesian
            Locale("ji").language -> "yi"  // Yiddish
            else -> baseLanguage
        }
    }
}
