package io.fenteno.views.redemption

import android.app.Activity
import android.app.AlertDialog
import io.fenteno.common.displayDialog
import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import java.lang.ref.WeakReference

/**
 * Presents a single [PLYAlertMessage] and guarantees **at most one is on
 * screen at a time**, dismissing (not queueing) a prior display.
 */
internal class RedemptionAlertPresenter {

    /**
     * The dialog currently on screen, scoped to this presenter. The next
     * [present] call replaces it.
     */
    private var displayed: WeakReference<AlertDialog>? = null

    /**
     * Presents [alert] on [activity].
     *
     * Any prior alert on screen is dismissed first. If [activity] is **not live**
     * the alert cannot be shown — it is skipped and `false` is returned so the
     * caller can retain the outcome. Returning `true` means the alert was displayed.
     */
    fun present(alert: PLYAlertMessage, activity: Activity?): Boolean {
        // On this path nothing is dismissed, so any alert already on screen stays up.
        if (!activity.isLive()) {
            PLYLogger.internalLog(
                "[Redemption] cannot display outcome alert: no live activity " +
                    "(outcome will be retained).",
                null,
                LogLevel.WARN
            )
            return false
        }
        PLYLogger.internalLog("[Redemption] showing outcome alert dialog.")
        // Dismissing before showing keeps at most one alert on screen. A newer outcome replaces an
        // older one rather than stacking on it.
        dismissDisplayed()
        // Held weakly so the presenter does not keep a closed dialog, or its activity, in memory.
        displayed = WeakReference(
            activity!!.displayDialog(alert, false) {
                alert.onDismiss()
            }
        )
        return true
    }

    /** Dismisses the currently-displayed alert, if any, before a replacement. */
    private fun dismissDisplayed() {
        val current = displayed?.get()
        // Cleared before dismissing, so a failed dismiss cannot leave a stale reference behind.
        displayed = null
        if (current != null && current.isShowing) {
            // Dismissing can throw once the dialog's window is gone. The failure is only logged
            // and the new alert is still shown.
            try {
                current.dismiss()
                PLYLogger.internalLog("[Redemption] replaced the outcome alert on screen.")
            } catch (e: Throwable) {
                PLYLogger.internalLog("[Redemption] unable to dismiss the previous outcome alert.", e, LogLevel.WARN)
            }
        }
    }
}
