/*
 * Extension helpers for MarkdownHelper: a test for the characters a backslash escapes, and a link
 * span that starts a navigate Action when tapped.
 */
@file:JvmName("MarkdownHelperKt")

package io.fenteno.common

import android.graphics.Color
import android.text.Spannable
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.Action
import kotlinx.coroutines.launch

internal fun Char.isMarkdownChar(): Boolean = this == '*' || this == '_' || this == '~'

internal fun Spannable.setLinkSpan(
    text: String?,
    url: String?,
    start: Int,
    end: Int
) {
    // A missing link text or URL leaves the range without any span.
    if (text == null || url == null) return

    val clickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            // The navigate action is launched in fentenoScope rather than run inside the click
            // callback.
            fentenoScope.launch {
                Action(ActionType.navigate, url = url).start()
            }
        }

        // Not calling super skips ClickableSpan's default link coloring and underline, so the
        // visible underline comes only from the UnderlineSpan below.
        override fun updateDrawState(ds: TextPaint) {
            ds.linkColor = Color.parseColor("#00FFFFFF")
            ds.bgColor = Color.parseColor("#00FFFFFF")
        }
    }

    this.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    // Apply underline for links
    this.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
