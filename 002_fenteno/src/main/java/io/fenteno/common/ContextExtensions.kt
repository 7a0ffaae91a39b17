/*
 * Provides Context and Activity helpers for screen size, localized and pluralized string lookup,
 * color parsing, dialogs, device-type detection, finding the hosting Activity and opening PDFs.
 * Every string lookup goes through plyString or plyPaywallString. These build a configuration
 * context pinned to PLYManager.language or PLYManager.locale, so dialog text and plural text
 * follow the SDK setting rather than the system locale. getDeviceType combines the individual
 * device checks in a fixed priority order, and the first match wins.
 */
package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import io.fenteno.R
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

internal fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels
internal fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels

internal fun Context.getPlural(resource: String?, number: Int, vararg args: Any?): String {
    if (resource == null) return ""

    // Suffix by number: below 1 gives none, 1 gives one, 3 gives three, 6 gives six, and
    // everything else gives many. For example, resource "days" with number 2 looks up
    // "days_plural_rule_many".
    val plural = when {
        number < 1 -> "_plural_rule_none"
        number == 1 -> "_plural_rule_one"
        number == 3 -> "_plural_rule_three"
        number == 6 -> "_plural_rule_six"
        else -> "_plural_rule_many"
    }

    val resId = resources.getIdentifier("$resource${plural}", "string", packageName)
    // Only 3 and 6 get a second lookup, so a missing "three" or "six" string falls back to the
    // "many" string. getIdentifier returns 0 when the name is absent, and the checks below rely on
    // that.
    val manyResId = when (number) {
        3, 6 -> resources.getIdentifier("${resource}_plural_rule_many", "string", packageName)
        else -> 0
    }
    // With no explicit args, the number is the only format argument, so "%d days" with 5 becomes
    // "5 days".
    val arguments = if (args.isNotEmpty()) {
        args
    } else {
        arrayOf(number)
    }

    return when {
        resId != 0 -> String.format(plyPaywallString(resId), *arguments)
        manyResId != 0 -> String.format(plyPaywallString(manyResId), *arguments)
        else -> {
            // Last resort is the bare resource name. It is returned without String.format, so any
            // placeholders in it stay unfilled, and an empty string is returned if even that name
            // is missing.
            val defaultId = resources.getIdentifier(resource, "string", packageName)

            if (defaultId != 0) {
                plyPaywallString(defaultId)
            } else {
                ""
            }
        }
    }
}

internal fun Context.parseColor(color: String?): Int {
    // Black is the result for a null or empty input and for any string Color.parseColor rejects.
    val defaultColor = Color.parseColor("#000000")

    return if (color.isNullOrEmpty()) {
        defaultColor
    } else {
        try {
            Color.parseColor(color)
        } catch (e: Exception) {
            defaultColor
        }
    }
}

internal fun Context.displayDialog(alert: PLYAlertMessage, cancelable: Boolean = true, block: (() -> Unit)? = null): AlertDialog {
    val alertDialog = AlertDialog.Builder(this)
        .setTitle(plyString(alert.titleKey))
        .setMessage(alert.contentMessage ?: plyString(alert.contentKey))
        .setPositiveButton(plyString(alert.buttonKey)) { dialog, _ ->
            block?.invoke()
            // The caller's block runs before the dialog is dismissed.
            dialog.dismiss()
        }
        .setCancelable(cancelable)
        .create()
    alertDialog.show()
    return alertDialog
}

internal fun Activity?.isLive() : Boolean {
    // A null, finishing or destroyed Activity counts as not live, and the dialog helpers use this
    // as their guard.
    return this != null && !isFinishing && !isDestroyed
}

internal fun Activity.displayConfirmPurchaseDialog(
    storeName: String,
    isSubscription: Boolean,
    onContinue: () -> Unit,
    onCancelled: () -> Unit
): AlertDialog? {
    // Not live means the caller hears onCancelled at once and gets null, with no dialog shown.
    if (!isLive()) {
        onCancelled()
        return null
    }

    // Guards against double reporting. The negative button is followed by a dismiss, and both
    // reach resolveCancel, but onCancelled fires only once.
    var resolved = false
    fun resolveCancel() {
        if (!resolved) {
            resolved = true
            onCancelled()
        }
    }

    val contentRes = if (isSubscription) {
        R.string.ply_modal_change_plan_different_store_content
    } else {
        R.string.ply_modal_change_plan_different_store_content_non_subscription
    }

    val alertDialog = AlertDialog.Builder(this)
        .setTitle(plyString(R.string.ply_modal_change_plan_different_store_title))
        .setMessage(
            String.format(
                plyString(contentRes),
                storeName
            )
        )
        .setPositiveButton(plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { _, _ ->
            resolved = true
            // resolved is already true at this point, so the dismiss that follows this click does
            // not also report a cancel.
            onContinue()
        }
        .setNegativeButton(plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { _, _ ->
            resolveCancel()
        }
        .setOnDismissListener {
            // Any dismissal, including back press or touching outside, ends here. It reports a
            // cancel only if no button resolved the dialog first.
            resolveCancel()
        }
        .create()

    alertDialog.show()
    return alertDialog
}

internal fun Context.plyString(id: Int): String {

    // An id of 0, such as getIdentifier returns for a missing name, yields an empty string instead
    // of a lookup exception.
    if (id == 0) return ""

    // Get the current configuration of the resources
    val conf: Configuration = resources.configuration

    // Create a new configuration based on the current one
    val newConfig = Configuration(conf)

    // Set the custom locale to the new configuration
    newConfig.setLocale(PLYManager.language)

    // Create a new context with the new configuration
    val localizedContext = createConfigurationContext(newConfig)

    // Get the localized string using the new context's resources
    return localizedContext.resources.getString(id)
}

/**
 * Same steps as plyString, but uses PLYManager.locale. getPlural uses this variant, while the
 * dialogs use plyString.
 */
internal fun Context.plyPaywallString(id: Int): String {

    if (id == 0) return ""

    // Get the current configuration of the resources
    val conf: Configuration = resources.configuration

    // Create a new configuration based on the current one
    val newConfig = Configuration(conf)

    // Set the custom locale to the new configuration
    newConfig.setLocale(PLYManager.locale)

    // Create a new context with the new configuration
    val localizedContext = createConfigurationContext(newConfig)

    // Get the localized string using the new context's resources
    return localizedContext.resources.getString(id)
}

internal fun Context.isTV(): Boolean {
    return (applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

internal fun Context.isFireTv(): Boolean {
    // Relies only on Build model and manufacturer strings, not on the UI mode, so it can report
    // true where isTV does not.
    return Build.MODEL.contains("AFT", ignoreCase = true) && Build.MANUFACTURER.contains("Amazon", ignoreCase = true)
}

internal fun Context.isCar(): Boolean {
    return (applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR
}

internal fun Context.isWatch(): Boolean {
    return (applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_WATCH
}

internal fun Context.isPhone(): Boolean {
    return (applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_NORMAL
}

internal fun Context.isDesktop(): Boolean {
    return (applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_DESK
}

internal fun Context.isTablet(): Boolean {
    // The value comes from a resource boolean, so it follows the resource qualifiers that define
    // ply_isTablet.
    return resources.getBoolean(R.bool.ply_isTablet)
}

internal fun Context.getDeviceType(): String {
    // Order matters because the first match wins. isTablet is tested before isPhone, so a tablet
    // in normal UI mode is reported as "PAD", not "PHONE".
    return when {
        isTV() -> "TV"
        isFireTv() -> "TV"
        isDesktop() -> "COMPUTER"
        isCar() -> "CAR"
        isWatch() -> "WATCH"
        isTablet() -> "PAD"
        isPhone() -> "PHONE"
        else -> "UNKNOWN"
    }
}

internal fun Context.getActivity(): Activity? {
    var context = this
    // Unwraps ContextWrapper layers through baseContext until an Activity appears. It returns null
    // at a null base or a non-wrapper Context.
    while (true) {
        when (context) {
            is Activity -> return context
            is ContextWrapper -> context = context.baseContext ?: return null
            else -> return null
        }
    }
}

internal fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.parse(url), "application/pdf")
    try {
        // If nothing can show a PDF, the same intent is retargeted to a web viewer URL as
        // text/html. An ActivityNotFoundException from either start is logged, not rethrown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            intent.setDataAndType(
                Uri.parse("https://docs.google.com/viewer?url=${url}"),
                "text/html"
            )
            startActivity(intent)
        }
    } catch (e: ActivityNotFoundException) {
        PLYLogger.internalLog("Unable to find activity to open pdf file", e)
    }

}
