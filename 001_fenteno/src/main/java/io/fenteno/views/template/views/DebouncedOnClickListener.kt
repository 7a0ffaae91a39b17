/*
 * Wraps a click action so that taps closer together than debounceDuration milliseconds are
 * ignored.
 */
package io.fenteno.views.template.views

import android.os.SystemClock
import android.view.View

class DebouncedOnClickListener(
    private val debounceDuration: Long,
    private val clickAction: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val currentTime = SystemClock.elapsedRealtime()
        // With a duration of 500, a tap at 1200 after one accepted at 1000 is dropped.
        if (currentTime - lastClickTime >= debounceDuration) {
            lastClickTime = currentTime
            clickAction.invoke(v)
        }
    }
}
