package io.fenteno.common

import io.fenteno.ext.PLYLogger
import java.util.concurrent.CancellationException

/**
 * Renders Liquid personalization tokens in free text.
 *
 * Liquid is enabled only on whitelisted namespaces (`user`); other `{{ ... }}` tags
 * are left verbatim.
 */
internal object PersonalizedTokenHelper {

    private val LIQUID_NAMESPACES = setOf("user")

    /**
     * Lazy "*?" splits "{{a}} x {{b}}" into two tags, and [\s\S] lets a tag span newlines.
     */
    private val TAG_REGEX: Regex = Regex("\\{\\{[\\s\\S]*?\\}\\}")

    /**
     * @param text raw token-bearing text.
     * @param userAttributesContext context passed to [LiquidParser.render].
     * @return [text] with whitelisted-namespace tokens rendered; free text and other tags untouched.
     *   On any unexpected error other than cancellation the original [text] is returned.
     */
    fun parse(text: String, userAttributesContext: Map<String, Map<String, Any?>>): String {
        // Text with no opening "{{" is returned unchanged.
        if (!text.contains("{{")) return text
        return try {
            val out = StringBuilder(text.length)
            var cursor = 0
            for (match in TAG_REGEX.findAll(text)) {
                out.append(text, cursor, match.range.first)
                val raw = match.value
                // "{{ user.name | upcase }}" becomes "user.name | upcase", which is re-wrapped as
                // "{{user.name | upcase}}" for rendering.
                val inner = raw.substring(2, raw.length - 2).trim()
                if (isLiquidNamespaced(inner)) {
                    out.append(LiquidParser.render("{{$inner}}", userAttributesContext))
                } else {
                    out.append(raw)
                }
                // range.last is inclusive, so the copy resumes just past the closing braces.
                cursor = match.range.last + 1
            }
            if (cursor < text.length) out.append(text, cursor, text.length)
            out.toString()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed as a render
            // failure.
            throw e
        } catch (t: Throwable) {
            PLYLogger.e("PersonalizedTokenHelper failed", t)
            text
        }
    }

    private fun isLiquidNamespaced(inner: String): Boolean {
        val baseToken = baseTokenBeforePipe(inner).trim()
        val namespace = baseToken.substringBefore('.').trim()
        val path = baseToken.substringAfter('.', "").trim()
        // "user" alone or "user." has an empty path, so the tag is left verbatim.
        return namespace in LIQUID_NAMESPACES && path.isNotEmpty()
    }

    /**
     * A pipe inside double quotes does not split, and a backslash escapes the next character. For
     * example, `user.x | default: "a|b"` yields "user.x ".
     */
    private fun baseTokenBeforePipe(inner: String): String {
        var inString = false
        var escaped = false
        var i = 0
        while (i < inner.length) {
            val c = inner[i]
            when {
                escaped -> escaped = false
                c == '"' -> inString = !inString
                c == '\\' -> escaped = true
                c == '|' && !inString -> return inner.substring(0, i)
            }
            i++
        }
        return inner
    }
}
