@file:JvmName("PLYWebCheckoutDialogFragmentKt")

package io.fenteno.views.web_checkout

import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Set the dialog width to a specific percentage of the screen.
 * @param percentage e.g. 80 for 80% width
 */
fun DialogFragment.setWidthPercent(percentage: Int) {
    // For example, 90 becomes 0.9.
    val percent = percentage.toFloat() / 100

    // This uses the full display size, not the activity window. At 1080 px wide and 90%, the
    // dialog is 972 px.
    val dm = Resources.getSystem().displayMetrics
    val rect = Rect(0, 0, dm.widthPixels, dm.heightPixels)
    val percentWidth = rect.width() * percent

    // Does nothing if the dialog or its window is null. The height wraps the content.
    dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}
