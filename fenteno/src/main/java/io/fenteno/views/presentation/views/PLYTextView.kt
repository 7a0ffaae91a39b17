package io.fenteno.views.presentation.views

import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view of a label. A tap on a highlighted (clickable) range runs that range only; a tap
 * elsewhere goes to the label's own click handling, so a label with links can still select a plan.
 */
internal class PLYTextView(context: Context) : AppCompatTextView(context) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val spanned = text as? Spanned
        if (spanned == null || movementMethod == null || layout == null) {
            return super.onTouchEvent(event)
        }
        val x = event.x.toInt() - totalPaddingLeft + scrollX
        val y = event.y.toInt() - totalPaddingTop + scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val onLink = spanned.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
        return if (onLink) super.onTouchEvent(event) else {
            // Without a link under the finger the text view's own movement method is skipped.
            val method = movementMethod
            movementMethod = null
            val handled = super.onTouchEvent(event)
            movementMethod = method
            handled
        }
    }
}
