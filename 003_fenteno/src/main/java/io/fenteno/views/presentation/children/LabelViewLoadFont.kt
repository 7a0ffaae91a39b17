/*
 * Sets the label's typeface from FontHelper and drops font padding; a null font leaves the view
 * unchanged.
 */
package io.fenteno.views.presentation.children

import io.fenteno.common.FontHelper

internal suspend fun LabelView.loadFont(fontName: String) {
    FontHelper.applyFont(fontName, context)
        ?.let { font ->
            view.typeface = font
            view.includeFontPadding = false
        }
}
