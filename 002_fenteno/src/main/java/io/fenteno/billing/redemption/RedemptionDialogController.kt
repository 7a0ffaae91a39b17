package io.fenteno.billing.redemption

import android.app.Activity

/**
 * Shows and dismisses the progress indicator during code redemption.
 */
interface RedemptionDialogController {
    /** Shows the progress indicator on [activity]. */
    fun show(activity: Activity?, title: String, message: String)

    /** Dismisses the progress indicator. */
    fun dismiss(activity: Activity?)
}
