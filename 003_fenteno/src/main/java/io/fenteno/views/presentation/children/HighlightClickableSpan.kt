/*
 * Makes a highlighted run of label text tappable. A tap launches the highlight's action through
 * the owning label in a coroutine. The span draws with a fully transparent link and background
 * colour and no underline.
 */
package io.fenteno.views.presentation.children

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.fenteno.common.fentenoScope
import io.fenteno.views.presentation.models.Highlight
import kotlinx.coroutines.launch

internal class HighlightClickableSpan(
    private val highlight: Highlight,
    private val labelView: LabelView
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Tapping a highlight that has no action does nothing.
        if (highlight.action != null) {
            fentenoScope.launch { labelView.launchAction(highlight.action) }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Desativando o texto de highlight
        ds.linkColor = Color.parseColor("#00FFFFFF")
        ds.bgColor = Color.parseColor("#00FFFFFF")

        // Se quiser garantir que não haja sublinhado
        ds.isUnderlineText = false
    }
}
