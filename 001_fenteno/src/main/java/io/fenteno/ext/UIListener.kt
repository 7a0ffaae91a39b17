/*
 * Deprecated listener that receives alerts and typed views and exposes a nullable activity.
 */
package io.fenteno.ext

import android.app.Activity
import android.view.View

@Deprecated("Use PLYUIHandler instead")
interface UIListener {
    fun onAlert(alert: PLYAlertMessage)
    fun onView(view: View, type: PLYUIViewType)
    val activity: Activity?
}
