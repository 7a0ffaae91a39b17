/*
 * Turns lightweight markdown in a SpannableStringBuilder into styled spans in place: links, bold,
 * italic and strikethrough. parse runs one regex pass per MarkdownType in declaration order. Each
 * pass attaches spans to the captured text and then deletes its delimiters, so later passes see
 * already-stripped text. Escape backslashes are removed only after every pass, so the patterns'
 * backslash lookbehinds can still see them.
 */
package io.fenteno.common

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.widget.TextView
import java.util.regex.Pattern

internal object MarkdownHelper {
    fun parse(spannable: SpannableStringBuilder, view: TextView) {
        MarkdownType.values().forEach { markdownType ->
            applyMarkdownSpan(spannable, markdownType, view)
        }
        removeEscapeCharacters(spannable)
    }

    internal fun applyMarkdownSpan(
        spannable: SpannableStringBuilder,
        markdownType: MarkdownType,
        view: TextView
    ) {
        val pattern = Pattern.compile(markdownType.regex)
        val matcher = pattern.matcher(spannable)
        val replacements = mutableListOf<Pair<Int, Int>>()
        // Matches arrive left to right, so replacements stay ascending; deleting them in reverse
        // keeps earlier indices valid.
        while (matcher.find()) {
            val start = matcher.start(1)
            val end = matcher.end(1)
            if (markdownType == MarkdownType.LINK) {
                val linkText = matcher.group(1)
                val url = matcher.group(2)
                // Without this movement method the TextView does not deliver taps to the clickable
                // span.
                view.movementMethod = LinkMovementMethod.getInstance()
                spannable.setLinkSpan(linkText, url, start, end)
                // Example: "[ab](u)" yields deletions (0,1) for '[', (3,4) for ']' and (4,7) for
                // "(u)". Applied from the end, they leave "ab" carrying the link span.
                replacements.add(Pair(matcher.start(), matcher.start() + 1))
                replacements.add(Pair(matcher.end(1), matcher.end(1) + 1))
                replacements.add(Pair(matcher.start(2) - 1, matcher.end(2) + 1))
            } else {
                val content = matcher.group(1) ?: ""
                // A blank body such as "****" is deleted whole and gets no span.
                if (content.isBlank()) {
                    replacements.add(Pair(matcher.start(), matcher.end()))
                    continue
                }
                // Example: "**hi**" with tagLength 2 deletes (0,2) and (4,6), leaving "hi" bold.
                replacements.add(Pair(matcher.start(), matcher.start() + markdownType.tagLength))
                replacements.add(Pair(matcher.end() - markdownType.tagLength, matcher.end()))
                when (markdownType) {
                    MarkdownType.BOLD -> {
                        spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    MarkdownType.ITALIC -> {
                        spannable.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    MarkdownType.STRIKETHROUGH -> {
                        spannable.setSpan(StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    else -> {}
                }
            }
        }
        // Remove the elements detected for markdown handling from the end to avoid shifting positions
        replacements.asReversed().forEach { (start, end) ->
            spannable.delete(start, end)
        }
    }

    internal fun removeEscapeCharacters(spannable: SpannableStringBuilder) {
        var i = 0
        while (i < spannable.length) {
            if (spannable[i] == '\\') {
                // A double backslash keeps one backslash and skips past it, so a following '*'
                // stays literal. A backslash before '*', '_' or '~' is dropped without advancing
                // i. Other backslashes stay.
                if (i + 1 < spannable.length && spannable[i + 1] == '\\') {
                    spannable.delete(i, i + 1)
                    i++
                } else if (i + 1 < spannable.length && spannable[i + 1].isMarkdownChar()) {
                    spannable.delete(i, i + 1)
                } else {
                    i++
                }
            } else {
                i++
            }
        }
    }
}
