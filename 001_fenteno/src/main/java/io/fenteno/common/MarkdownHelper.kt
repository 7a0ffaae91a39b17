/*
 * Turns inline markdown markers in a SpannableStringBuilder into spans on the same builder and
 * then deletes the markers. parse runs one regex pass per MarkdownType in declaration order, and
 * then removes escape backslashes. Each pass sets spans at the match's indices and collects the
 * marker ranges, deleting them only after scanning.
 */
package io.fenteno.common

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.widget.TextView
import java.util.regex.Pattern

object MarkdownHelper {
    fun parse(spannable: SpannableStringBuilder, view: TextView) {
        // Each pass matches against text the earlier passes already edited, so the order of
        // MarkdownType values matters.
        for (type in MarkdownType.values()) {
            applyMarkdownSpan(spannable, type, view)
        }
        removeEscapeCharacters(spannable)
    }

    internal fun applyMarkdownSpan(spannable: SpannableStringBuilder, markdownType: MarkdownType, view: TextView) {
        val pattern = Pattern.compile(markdownType.regex)
        val matcher = pattern.matcher(spannable)

        val toRemove = mutableListOf<Pair<Int, Int>>()
        while (matcher.find()) {
            val start = matcher.start(1)
            val end = matcher.end(1)

            if (markdownType == MarkdownType.LINK) {
                // Link case
                val text = matcher.group(1)
                val url = matcher.group(2)

                view.movementMethod = LinkMovementMethod.getInstance()

                spannable.setLinkSpan(text, url, start, end)

                // Deletes one char at the match start, one right after group 1, and group 2
                // widened by one char on each side, which leaves only the link text.
                toRemove.add(matcher.start() to (matcher.start() + 1))
                toRemove.add(matcher.end(1) to (matcher.end(1) + 1))
                toRemove.add((matcher.start(2) - 1) to (matcher.end(2) + 1))
            } else {
                val content = matcher.group(1) ?: ""

                // A blank match is deleted whole and gets no span.
                if (content.isBlank()) {
                    toRemove.add(matcher.start() to matcher.end())
                    continue
                }

                // tagLength chars come off each end of the match; with tagLength 2, "**a**"
                // becomes "a".
                toRemove.add(matcher.start() to (matcher.start() + markdownType.tagLength))
                toRemove.add((matcher.end() - markdownType.tagLength) to matcher.end())

                when (markdownType) {
                    MarkdownType.BOLD -> spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    MarkdownType.ITALIC -> spannable.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    MarkdownType.STRIKETHROUGH -> spannable.setSpan(StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    else -> { /* ignored */ }
                }
            }
        }

        // Ranges were recorded in ascending order against the unedited text, so deleting from the
        // last one back keeps the earlier indices valid.
        for ((start, end) in toRemove.asReversed()) {
            spannable.delete(start, end)
        }
    }

    internal fun removeEscapeCharacters(spannable: SpannableStringBuilder) {
        var index = 0
        while (index < spannable.length) {
            if (spannable[index] == '\\') {
                // Two backslashes followed by a star become one backslash and a star, and the star
                // is not unescaped.
                if (index + 1 < spannable.length && spannable[index + 1] == '\\') {
                    // Keep one backslash of an escaped backslash
                    spannable.delete(index, index + 1)
                    index++
                    continue
                }
                // The backslash is deleted without advancing, so the next iteration reads the kept
                // char.
                if (index + 1 < spannable.length && isMarkdownChar(spannable[index + 1])) {
                    spannable.delete(index, index + 1)
                    continue
                }
            }
            index++
        }
    }
}
