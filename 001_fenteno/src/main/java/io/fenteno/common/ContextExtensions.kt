/*
 * Context extension helpers used by the UI layer. They read screen metrics and look up plural
 * string resources by name suffix. They also parse colours with a black fallback, show alert
 * dialogs and load strings in the SDK's chosen language or locale. Further helpers classify the
 * device from its UI mode, build info and a tablet resource flag, walk ContextWrapper chains to an
 * Activity, and open PDF links. Each function reads only the receiver Context and PLYManager
 * settings, so the helpers can be called in any order.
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

/**
 * Both sizes are raw pixels from the current display metrics, so they change with orientation.
 */
fun Context.getScreenWidth(): Int {
    return this.resources.displayMetrics.widthPixels
}

fun Context.getScreenHeight(): Int {
    return this.resources.displayMetrics.heightPixels
}

/**
 * Builds the resource name as resource plus a suffix chosen from number. For example, number 3
 * with only "x_plural_rule_many" defined finds no "_three" id, finds the "many" id and formats
 * that string. A null resource returns an empty string.
 */
fun Context.getPlural(resource: String?, number: Int, vararg args: Any): String {
    resource ?: return ""
    val plural = when {
        // Zero and any negative number take the "none" rule.
        number < 1 -> {
            "_plural_rule_none"
        }

        number == 1 -> {
            "_plural_rule_one"
        }

        number == 3 -> {
            "_plural_rule_three"
        }

        number == 6 -> {
            "_plural_rule_six"
        }

        else -> {
            "_plural_rule_many"
        }
    }

    val resId = resources.getIdentifier(resource + plural, "string", this.packageName)

    // Falls back to the "many" rule when the specific rule for 3 or 6 is missing
    var manyResId = 0
    // Only 3 and 6 need this extra lookup, because every other number above 1 already looked up
    // the "many" name as resId.
    when (number) {
        3,6 -> {
            manyResId = resources.getIdentifier(resource + "_plural_rule_many", "string", this.packageName)
        }
    }

    // With no extra arguments, the count itself is the only format argument, so "%d days" with 5
    // becomes "5 days".
    val arguments = if (args.isEmpty()) {
        arrayOf(number)
    } else {
        args
    }

    val text = when {
        resId != 0 -> {
            String.format(plyPaywallString(resId), *arguments)
        }
        manyResId != 0 -> {
            String.format(plyPaywallString(manyResId), *arguments)
        }
        else -> {
            // This last fallback returns the bare resource unformatted, so any placeholders in it
            // stay literal.
            val id = resources.getIdentifier(resource, "string", this.packageName)
            if (id != 0) {
                plyPaywallString(id)
            } else {
                ""
            }
        }
    }

    return text
}

/**
 * A null, empty or unparseable colour returns black, because the parse exception is swallowed.
 */
fun Context.parseColor(color: String?): Int {
    var parsedColor = Color.parseColor("#000000")
    if (!color.isNullOrEmpty()) {
        try {
            parsedColor = Color.parseColor(color)
        } catch (e: Exception) {
        }
    }
    return parsedColor
}

/**
 * The positive button runs block before dismissing. Because the dialog is cancelable, closing it
 * with back or an outside tap skips block.
 */
fun Context.displayDialog(alert: PLYAlertMessage, block: (() -> Unit)? = null) {
    AlertDialog.Builder(this).setTitle(alert.titleKey)
        .setMessage(alert.contentMessage ?: this.plyString(alert.contentKey))
        .setPositiveButton(alert.buttonKey) { dialog, _ ->
            block?.invoke()
            dialog.dismiss()
        }
        .setCancelable(true)
        .create().show()
}

/**
 * Copies the configuration so the app's own resources keep their locale, then reads the string
 * through a separate context set to PLYManager.language. An id of 0 returns an empty string.
 */
fun Context.plyString(id: Int): String {
    if (id == 0) return ""
    val conf = Configuration(this.resources.configuration)
    conf.let { configuration ->
        configuration.setLocale(PLYManager.language)
        val localizedContext = this.createConfigurationContext(configuration)
        return localizedContext.resources.getString(id)
    }
}

/**
 * Same lookup as plyString, but set to PLYManager.locale, which getPlural uses for paywall texts.
 */
fun Context.plyPaywallString(id: Int): String {
    if (id == 0) return ""
    val conf = Configuration(this.resources.configuration)
    conf.let { configuration ->
        configuration.setLocale(PLYManager.locale)
        val localizedContext = this.createConfigurationContext(configuration)
        return localizedContext.resources.getString(id)
    }
}

/**
 * Determines if the device is a tv
 *
 */
fun Context.isTV(): Boolean {
    val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Matches by build model and manufacturer text instead of UI mode.
 */
fun Context.isFireTv(): Boolean =
    Build.MODEL.contains("AFT", ignoreCase = true) && Build.MANUFACTURER.contains("Amazon", ignoreCase = true)

/**
 * Determines if the device is a car
 *
 */
fun Context.isCar(): Boolean {
    val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
}

/**
 * Determines if the device is a watch
 *
 */
fun Context.isWatch() : Boolean {
    val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_WATCH
}

/**
 * Determines if the device is a phone
 *
 */
fun Context.isPhone() : Boolean {
    val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_NORMAL
}

/**
 * Determines if the device is a desktop
 *
 */
fun Context.isDesktop() : Boolean {
    val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_DESK
}

fun Context.isTablet(): Boolean {
    return resources.getBoolean(R.bool.ply_isTablet)
}

/**
 * Order decides overlaps: TV checks come first, and isTablet is tested before isPhone. A device
 * with the tablet flag set therefore reports PAD even when its UI mode is normal.
 */
fun Context.getDeviceType(): String {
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

/**
 * Unwraps ContextWrapper layers until it reaches an Activity. It returns null when a base context
 * is null or when the chain ends in a Context that is neither type.
 */
fun Context.getActivity(): Activity? {
    var context = this

    while (true) {
        when (context) {
            is Activity -> return context
            is ContextWrapper -> context = context.baseContext ?: return null
            else -> return null
        }
    }
}

/**
 * Tries a PDF viewer first. If no app resolves the intent, it retries with the url wrapped in an
 * online document viewer address as text/html. An ActivityNotFoundException from either start is
 * logged, not thrown.
 */
fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.parse(url), "application/pdf")

    try {
        if (intent.resolveActivity(packageManager) != null) {
            this.startActivity(intent)
        } else {
            intent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=" + url), "text/html")
            this.startActivity(intent)
        }
    } catch (e: ActivityNotFoundException) {
        PLYLogger.internalLog("Unable to find activity to open pdf file", e)
    }
}
