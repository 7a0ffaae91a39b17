/*
 * Shows and hides a progress dialog fragment during code redemption, on a FragmentActivity that is
 * still live. `show` keeps a weak reference to the dialog it created. `dismiss` first looks the
 * dialog up by its fragment tag on the given activity and falls back to that reference. Every show
 * or dismiss failure is logged as a warning, so the redemption flow continues without the dialog.
 */
package io.fenteno.billing.redemption

import android.app.Activity

import androidx.fragment.app.FragmentActivity

import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.views.redemption.PLYRedemptionProgressDialogFragment

import java.lang.ref.WeakReference

/**
 * [RedemptionDialogController] backed by [PLYRedemptionProgressDialogFragment].
 *
 * Any [Throwable] raised while showing or dismissing the dialog is logged and swallowed.
 */
internal class DefaultRedemptionDialogController : RedemptionDialogController {

    /**
     * The weak reference keeps the controller from holding a dialog alive after its activity is
     * gone.
     */
    private var dialogRef: WeakReference<PLYRedemptionProgressDialogFragment>? = null

    override fun show(activity: Activity?, title: String, message: String) {
        // A non-fragment activity, a null activity or one that is no longer live gets a warning
        // and no dialog; `dialogRef` is left unchanged.
        val host = activity as? FragmentActivity
        if (host == null || !host.isLive()) {
            PLYLogger.internalLog(
                "[Redemption] cannot show the progress dialog: no live activity (flow still completes).",
                level = LogLevel.WARN,
            )
            return
        }
        try {
            val dialog = PLYRedemptionProgressDialogFragment.newInstance(title, message)
            dialog.show(host.supportFragmentManager, "PLYRedemptionProgressDialog")
            // The reference is stored only after `show` returns without throwing.
            dialogRef = WeakReference(dialog)
            PLYLogger.internalLog("[Redemption] progress dialog shown.")
        } catch (throwable: Throwable) {
            PLYLogger.internalLog(
                "[Redemption] unable to show the progress dialog.",
                throwable = throwable,
                level = LogLevel.WARN,
            )
        }
    }

    override fun dismiss(activity: Activity?) {
        try {
            val host = activity as? FragmentActivity
            // The tag lookup must use the same tag as `show`. It prefers the dialog attached to
            // the activity passed in, such as one restored after recreation, over the stored
            // reference.
            val attached = host?.supportFragmentManager
                ?.findFragmentByTag("PLYRedemptionProgressDialog")
                as? PLYRedemptionProgressDialogFragment
            (attached ?: dialogRef?.get())?.dismissAllowingStateLoss()
        } catch (throwable: Throwable) {
            PLYLogger.internalLog(
                "[Redemption] unable to dismiss the progress dialog.",
                throwable = throwable,
                level = LogLevel.WARN,
            )
        } finally {
            // The reference is cleared even when dismissal throws or finds nothing, so a later
            // call can find the dialog only by its tag.
            dialogRef = null
        }
    }
}
