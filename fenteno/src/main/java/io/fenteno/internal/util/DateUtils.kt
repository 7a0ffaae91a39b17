package io.fenteno.internal.util

import io.fenteno.views.intervalInSecondsSinceNow
import io.fenteno.views.isSameDay
import io.fenteno.views.isYesterday
import io.fenteno.views.toDate
import io.fenteno.views.toEpoch
import io.fenteno.views.toISO8601
import java.util.Date

/**
 * The SDK's date helpers under the name the 6.x code calls them by; the work is done by the date
 * extensions of views/Extensions.kt (ISO-8601 in UTC, e.g. "2025-02-12T06:03:51Z").
 */
internal object DateUtils {
    fun toISO8601(date: Date): String = date.toISO8601()

    fun toDate(text: String): Date? = text.toDate()

    fun toEpoch(text: String): Long? = text.toEpoch()

    fun getCurrentDate(): String = io.fenteno.views.getCurrentDate()

    fun intervalInSecondsSinceNow(timestamp: Long): Long = timestamp.intervalInSecondsSinceNow()

    fun isSameDay(date: Date, other: Date): Boolean = date.isSameDay(other)

    fun isYesterday(date: Date): Boolean = date.isYesterday()
}
