package io.fenteno.common

/**
 * Renders the output tags (`{{ ... }}`) of a Liquid template against a context of namespaces, for
 * example `{{ user.first_name | capitalize | default: "friend" }}` with
 * `mapOf("user" to mapOf("first_name" to "ada"))`.
 *
 * A tag is a variable path (`namespace.key`, nested maps reached through further dots) or a quoted
 * literal, followed by filters separated by `|`. Supported filters: `default`, `upcase`,
 * `downcase`, `capitalize`, `strip`, `append`, `prepend`; an unknown filter leaves the value as it
 * is. A missing variable renders as an empty string, as in Liquid. Text outside the tags is kept.
 */
internal object LiquidParser {

    private val OUTPUT_TAG = Regex("\\{\\{([\\s\\S]*?)\\}\\}")

    fun render(template: String, context: Map<String, Map<String, Any?>>): String {
        return OUTPUT_TAG.replace(template) { match ->
            evaluate(match.groupValues[1].trim(), context)?.let { format(it) }.orEmpty()
        }
    }

    private fun evaluate(expression: String, context: Map<String, Map<String, Any?>>): Any? {
        val parts = split(expression, '|')
        var value = resolve(parts.first().trim(), context)
        parts.drop(1).forEach { filter ->
            val name = filter.substringBefore(':').trim()
            val args = if (filter.contains(':')) {
                split(filter.substringAfter(':'), ',').map { resolve(it.trim(), context) }
            } else emptyList()
            value = applyFilter(name, value, args)
        }
        return value
    }

    private fun applyFilter(name: String, value: Any?, args: List<Any?>): Any? {
        val text = value?.let { format(it) }
        return when (name) {
            // Liquid's default also replaces an empty string and false.
            "default" -> if (value == null || text.isNullOrEmpty() || value == false) args.firstOrNull() else value
            "upcase" -> text?.uppercase()
            "downcase" -> text?.lowercase()
            "capitalize" -> text?.lowercase()?.replaceFirstChar { it.uppercase() }
            "strip" -> text?.trim()
            "append" -> text.orEmpty() + args.firstOrNull()?.let { format(it) }.orEmpty()
            "prepend" -> args.firstOrNull()?.let { format(it) }.orEmpty() + text.orEmpty()
            else -> value
        }
    }

    /**
     * A quoted string or a number is a literal; anything else is a dotted path into the context.
     */
    private fun resolve(token: String, context: Map<String, Map<String, Any?>>): Any? {
        if (token.length >= 2 && (token.first() == '"' || token.first() == '\'') && token.last() == token.first()) {
            return token.substring(1, token.length - 1).replace("\\${token.first()}", token.first().toString())
        }
        token.toLongOrNull()?.let { return it }
        token.toDoubleOrNull()?.let { return it }
        if (token == "true" || token == "false") return token.toBoolean()
        if (token.isEmpty() || token == "nil" || token == "null") return null

        val path = token.split('.').map { it.trim() }
        var current: Any? = context[path.first()] ?: return null
        path.drop(1).forEach { key ->
            current = (current as? Map<*, *>)?.get(key) ?: return null
        }
        return current
    }

    private fun format(value: Any): String = when (value) {
        is Array<*> -> value.joinToString("") { it?.toString().orEmpty() }
        is Collection<*> -> value.joinToString("") { it?.toString().orEmpty() }
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    /**
     * Splits on [separator] outside quotes; a backslash escapes the next character.
     */
    private fun split(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        text.forEach { c ->
            when {
                escaped -> { current.append(c); escaped = false }
                c == '\\' -> { current.append(c); escaped = true }
                quote != null -> { current.append(c); if (c == quote) quote = null }
                c == '"' || c == '\'' -> { current.append(c); quote = c }
                c == separator -> { parts.add(current.toString()); current.clear() }
                else -> current.append(c)
            }
        }
        parts.add(current.toString())
        return parts
    }
}
