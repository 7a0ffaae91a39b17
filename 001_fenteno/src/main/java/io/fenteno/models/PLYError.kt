/*
 * Defines the SDK's closed set of error types, each a subtype of Exception that fills its message
 * when it is created. Most cases read localized text through the app context, a few take text or a
 * code from the caller, and one builds its text from the current store's display name. Stateless
 * cases are singletons, while cases that carry data are classes built per failure. Shared members
 * print the error as a short readable block, or serialize it to JSON and turn that into a map for
 * reporting.
 */
package io.fenteno.models

import io.fenteno.R
import io.fenteno.common.ExcludeGenerated
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.encodeToString
import org.json.JSONObject

@ExcludeGenerated
sealed class PLYError : Exception() {
    companion object {
        internal const val TOO_MANY_CALLS_CODE = 521
    }

    /**
     * Declared as a var with a null default, and each subtype overrides it with its own
     * initializer. On the singleton objects, assigning this value changes the message for every
     * holder of that object.
     */
    override var message: String? = null

    @ExcludeGenerated
    internal class Application(errorMessage: String?) : PLYError() {
        override var message: String? = errorMessage
    }

    @ExcludeGenerated
    internal data class Network(val statusCode: Int? = null, override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_network_error), val throwable: Throwable? = null) : PLYError()

    @ExcludeGenerated
    internal object ProductNotFound : PLYError() {
        /**
         * An object's initializer runs only once, on first access. If the safe call finds no
         * context then, the message stays null for the life of the process.
         */
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_no_product_found_error)
    }

    @ExcludeGenerated
    internal object PaymentCancelled : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_payment_cancelled_error)
    }

    @ExcludeGenerated
    internal object AlreadyPremium : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_already_subscribed_error)
    }

    @ExcludeGenerated
    internal object ClientInvalid : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_client_invalid_error)
    }

    @ExcludeGenerated
    internal object PaymentNotAllowed : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_payment_not_allowed_error)
    }

    @ExcludeGenerated
    internal object StoreProductNotAvailable : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_product_not_available_error)
    }

    @ExcludeGenerated
    internal object CloudServicePermissionDenied : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_cloud_permission_error)
    }

    @ExcludeGenerated
    internal object CloudServiceRevoked : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_cloud_service_revoked_error)
    }

    @ExcludeGenerated
    internal object CloudServiceNetworkConnectionFailed : PLYError() {
        /**
         * Uses string interpolation, so a null store type is written as the text "null" at the
         * start of the message. Like the other objects, the text is fixed once the object is first
         * accessed.
         */
        override var message: String? = "${PLYStoreManager.getStoreType()?.displayName} is not available or setup on this device"
    }

    @ExcludeGenerated
    internal object AbsentReceipt : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_absent_receipt)
    }

    @ExcludeGenerated
    internal object PurchasePending : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_error_pending)
    }

    @ExcludeGenerated
    internal object PurchaseAlreadyRunning : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_already_being_purchased_error)
    }

    @ExcludeGenerated
    internal object RestorationAlreadyRunning : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_already_being_restored_error)
    }

    @ExcludeGenerated
    internal class ValidationFailed(code: Int = -1) : PLYError() {
        /**
         * The code is appended after the localized text. For example, code 3 gives "<text> Code :
         * 3", and with no argument it gives "<text> Code : -1". A missing context is interpolated
         * as "null".
         */
        override var message: String? = "${PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_validation_failed)} Code : $code"
    }

    @ExcludeGenerated
    internal object ReceiptValidationTimeOut : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_validation_timed_out)
    }

    @ExcludeGenerated
    internal object Parsing : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_parsing_error)
    }

    @ExcludeGenerated
    internal class Unknown(exception: Exception? = null) : PLYError() {
        /**
         * Uses the wrapped exception's own message first. It falls back to the localized
         * unknown-error text only when the exception or its message is null.
         */
        override var message: String? = exception?.message ?: PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_unknown_error)
    }

    @ExcludeGenerated
    internal object Configuration : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_configuration_error)
    }

    @ExcludeGenerated
    internal object NoProductsToRestore : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_restore_status_nothing)
    }

    @ExcludeGenerated
    internal object HuaweiAccountNotLogged : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_modal_huawei_not_logged_description)
    }

    @ExcludeGenerated
    internal class RestorationPartial(message: String?, error: Throwable?) : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_partial_restore_partial_with_errors)
    }

    @ExcludeGenerated
    internal class RestorationFailedWithError(error: Throwable) : PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_in_app_restore_status_errors)
    }

    @ExcludeGenerated
    internal class InvalidStoreVersion(message: String): PLYError() {
        /**
         * The caller's text is used as given, with no localized lookup.
         */
        override var message: String? = message
    }

    @ExcludeGenerated
    internal object GoogleError: PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_google_default_error)
    }

    @ExcludeGenerated
    internal object BillingUnavailable: PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_google_billing_not_available)
    }

    @ExcludeGenerated
    internal object UnsupportedFeature: PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_google_feature_not_supported)
    }

    @ExcludeGenerated
    internal object GoogleDeveloperError: PLYError() {
        override var message: String? = PLYManager.getSafeContext()?.plyString(R.string.ply_google_developer_error)
    }

    /**
     * Prints the runtime subclass's simple name and the message. For example, a ProductNotFound
     * with message m prints "ProductNotFound{", then "message : m", then "}" on separate lines.
     */
    override fun toString() = buildString {
        append("${javaClass.simpleName}{\n")
        append("message : $message\n")
        append("}")
    }

    /**
     * Encodes with the static type PLYError so the shared Json instance serializes the value
     * polymorphically. The resulting string is parsed into a JSONObject and then converted by the
     * toMap extension. Any Throwable raised during encoding, parsing or converting is caught, and
     * the method returns null instead.
     */
    fun toMap() = try {
        val json = JSONObject(PLYJsonProvider.json.encodeToString<PLYError>(this))
        json.toMap()
    }catch (t: Throwable){
        null
    }
}
