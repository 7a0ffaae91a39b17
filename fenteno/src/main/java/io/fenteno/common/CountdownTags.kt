package io.fenteno.common

/**
 * True when the text holds at least one countdown tag with arguments, such as
 * `{{COUNTDOWN.DAYS(3600,true,false)}}`, in the form [CountdownHelper.parse] reads. Null text has
 * none.
 */
internal fun String?.containsCountdownTag(): Boolean {
    val text = this ?: return false
    return CountdownHelper.CountdownTag.entries.any { countdown ->
        "\\{\\{${Regex.escape(countdown.value)}\\(([^}]+)\\)\\}\\}".toRegex().containsMatchIn(text)
    }
}
