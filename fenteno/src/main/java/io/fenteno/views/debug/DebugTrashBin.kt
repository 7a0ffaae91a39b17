package io.fenteno.views.debug

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The drop zone shown at the bottom of the screen while the debug button is dragged: dropping the
 * button on it removes the button.
 */
class DebugTrashBin(context: Context) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    private val sizePx = (64 * density).toInt()
    private val background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(IDLE_COLOR)
    }

    init {
        layoutParams = LayoutParams(sizePx, sizePx, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = (32 * density).toInt()
        }
        setBackground(background)
        addView(TextView(context).apply {
            text = "✕"
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        visibility = GONE
        scaleX = 0f
        scaleY = 0f
    }

    /** Pops the bin in. */
    fun show() {
        animate().cancel()
        visibility = VISIBLE
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(ANIMATION_MS).start()
    }

    /** Shrinks the bin away and back to idle. */
    fun hide() {
        deactivate()
        animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_MS).withEndAction { visibility = GONE }.start()
    }

    /** Highlights the bin: the button is over it. */
    fun activate() {
        background.setColor(ACTIVE_COLOR)
        animate().scaleX(ACTIVE_SCALE).scaleY(ACTIVE_SCALE).setDuration(ANIMATION_MS).start()
    }

    /** Back to the idle look. */
    fun deactivate() {
        background.setColor(IDLE_COLOR)
        if (visibility == VISIBLE) animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS).start()
    }

    /**
     * True when the screen point ([rawX], [rawY]) is over the bin, with a margin of half its size
     * around it so the drop is easy to hit.
     */
    fun checkCollision(rawX: Float, rawY: Float): Boolean {
        if (visibility != VISIBLE) return false
        val location = IntArray(2)
        getLocationOnScreen(location)
        val margin = width / 2
        val bounds = Rect(location[0] - margin, location[1] - margin, location[0] + width + margin, location[1] + height + margin)
        return bounds.contains(rawX.toInt(), rawY.toInt())
    }

    private companion object {
        const val ANIMATION_MS = 150L
        const val ACTIVE_SCALE = 1.25f
        val IDLE_COLOR = Color.argb(200, 60, 60, 60)
        val ACTIVE_COLOR = Color.argb(230, 220, 50, 50)
    }
}
