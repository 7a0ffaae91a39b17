package io.fenteno.views.presentation.views

import android.os.SystemClock
import android.view.View

internal class DebouncedOnClickListener(
    private val debounceDuration: Long,
    private val clickAction: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTime: Long = 0

    /**
     * Handle the click event only if the debounce duration has passed since the last click.
     */
    override fun onClick(v: View) {
        // Only accepted clicks move lastClickTime, so taps inside the window are dropped without
        // extending it.
        val now = SystemClock.elapsedRealtime()
        val diff = now - lastClickTime
        if (diff >= debounceDuration) {
            lastClickTime = now
            clickAction.invoke(v)
        }
    }
}
