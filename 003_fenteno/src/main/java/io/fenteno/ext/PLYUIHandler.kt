package io.fenteno.ext

import android.app.Activity
import android.view.View
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Both methods default to calling proceed immediately, so implementers override only what they
 * handle. An override must call proceed itself.
 */
interface PLYUIHandler {
    /**
     * Triggered when an alert message needs handling.
     * @param alert The alert message to handle.
     * @param fentenoView The view in which the alert should be displayed.
     * @param activity Your activity's reference, if available.
     * @param proceed You must call [proceed] to hand control back to Fenteno.
     */
    fun onAlert(alert: PLYAlertMessage, fentenoView: View, activity: Activity? = null, proceed: () -> Unit) = proceed()

    /**
     * Triggered when a presentation needs handling.
     * @param presentation The presentation to display.
     * @param proceed You must call [proceed] to hand control back to Fenteno.
     */
    fun onPresentation(presentation: PLYPresentationBase.Loaded, proceed: () -> Unit) = proceed()
}
