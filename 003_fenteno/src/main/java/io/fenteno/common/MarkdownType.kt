/*
 * tagLength is the delimiter length trimmed from each side; LINK uses 0 because its deletions come
 * from group positions.
 */
package io.fenteno.common

enum class MarkdownType(val regex: String, val tagLength: Int) {
    LINK("\\[([^\\]]*)\\]\\(([^)]*)\\)", 0),
    BOLD("(?<!\\\\)\\*\\*(.*?)\\*\\*","**".length),
    ITALIC("(?<!\\\\)\\*(?!\\*)((?:\\\\\\*|[^*])*)\\*(?!\\*)", "*".length),
    STRIKETHROUGH("(?<!\\\\)~~(.*?)~~", "~~".length),
}
