/*
 * Replaces countdown placeholders of the form {{COUNTDOWN.UNIT(args)}} in a text with the time
 * left until a target date, one unit per tag. parse finds every placeholder for one tag and picks
 * the target date from the argument count: the date passed in, a relative or absolute end, or a
 * start time kept in user attributes. It then fills in getValue's number. A text with several
 * units needs one call per tag, and each call returns the last target date it found.
 */
package io.fenteno.common

import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601

import java.text.DecimalFormat
import java.util.Date

object CountdownHelper {

    enum class CountdownTag(val value: String) {
        MONTHS("COUNTDOWN.MONTHS"),
        DAYS("COUNTDOWN.DAYS"),
        HOURS("COUNTDOWN.HOURS"),
        MINUTES("COUNTDOWN.MINUTES"),
        SECONDS("COUNTDOWN.SECONDS"),
    }

    internal fun parse(countdown: CountdownTag, date: Date?, text: String): Pair<String, Date?> {
        // Group 1 captures the text inside the parentheses, e.g.
        // "{{COUNTDOWN.DAYS(3600,false,true)}}" yields "3600,false,true".
        val regex = "\\{\\{${countdown.value}\\(([^}]+)\\)\\}\\}".toRegex()
        return try {
            var countdownDateFound: Date? = null
            var newContent = text
            regex.findAll(text).toList().forEach { result ->
                result.groupValues.getOrNull(1)?.let {
                    var addition: Long?
                    var countdownDate: Date? = null
                    var doubleDigits = false
                    var isFinal = false
                    val args = it.split(",")

                    // The argument count picks the mode. With fewer than two arguments the else
                    // branch indexes out of range, and the catch returns the text unchanged.
                    when (args.size) {
                        3 -> {  // timer - end date or duration in seconds + isFinal + doubleDigits
                            var firstArg = args[0].trim()
                            val test = firstArg.toLongOrNull()
                            isFinal = args[1].trim().toBoolean()
                            doubleDigits = args[2].trim().toBoolean()
                            // A numeric first argument counts seconds from now unless a date was
                            // passed in, which then wins. Otherwise the argument is parsed as a
                            // date string by toDate.
                            countdownDate = if (test != null) {
                                getRelativeTimerDate(date, test)
                                    ?: firstArg.toDate()
                            } else {
                                firstArg.toDate()
                            }
                        }
                        4 -> {  // user centric timer - duration in seconds + isFinal + doubleDigits + attribute key
                            isFinal = args[1].trim().toBoolean()
                            doubleDigits = args[2].trim().toBoolean()
                            addition = args[0].trim().toLongOrNull()

                            // A non-numeric duration leaves countdownDate null, so the placeholder
                            // stays as written. An unreadable attribute instead empties the whole
                            // result, not just this placeholder.
                            if (addition != null) {
                                countdownDate = getUserCentricTimerDate(args[3].trim(), addition)
                                if (countdownDate == null) {
                                    newContent = ""
                                }
                            }
                        }
                        else -> {  // general countdown - isFinal + doubleDigits
                            countdownDate = date
                            isFinal = args[0].trim().toBoolean()
                            doubleDigits = args[1].trim().toBoolean()
                        }
                    }

                    // Placeholders without a resolved date are left in place. countdownDateFound
                    // ends as the date of the last match that resolved.
                    countdownDate?.let { countdownDate ->
                        countdownDateFound = countdownDate
                        // replace swaps every identical copy of the matched placeholder, so
                        // repeated tags are filled in one pass.
                        newContent = newContent.replace(result.value, getValue(countdownDate, countdown, isFinal, doubleDigits))
                    }
                }
            }
            Pair(newContent, countdownDateFound)
        } catch (e: Throwable) {
            Pair(text, null)
        }
    }

    internal fun getRelativeTimerDate(date: Date?, countdownValue: Long): Date {
        return date ?: getEndDate(countdownValue)
    }

    /**
     * On first use the current time is stored under attributeKey as an ISO 8601 date with
     * essential legal basis, and the end is that time plus addition seconds. Later calls count
     * from the stored value, and a stored value that is not a Date gives null.
     */
    internal fun getUserCentricTimerDate(attributeKey: String, addition: Long): Date? {
        val timeAttribute = PLYUserDataStorage.getUserAttribute(attributeKey)

        return if (timeAttribute == null) {
            val date = currentDate()
            PLYUserDataStorage.setUserAttribute(attributeKey, PLYUserAttributeValue.DateValue(date.toISO8601()), PLYDataProcessingLegalBasis.ESSENTIAL, PLYUserAttributeSource.FENTENO)
            Date(date.time + addition * 1000)
        } else {
            if (timeAttribute is Date) {
                Date(timeAttribute.time + addition * 1000)
            } else {
                null
            }
        }
    }

    internal fun getValue(date: Date, countdown: CountdownTag, isFinal: Boolean, doubleDigits: Boolean): String {
        val format = DecimalFormat("##")
        format.minimumIntegerDigits = if (doubleDigits) 2 else 1
        // Both times are cut to whole seconds before subtracting, so value is the number of
        // seconds left. A target now or in the past shows 0, or 00 with doubleDigits.
        val value = (date.time / 1000) - (currentDate().time / 1000)

        if (value <= 0) {
            return format.format(0)
        }

        // Non-final units wrap inside the next larger unit, with a month counted as 30 days
        // (2592000 seconds) and 12 months wrapping. Example: with 90061 seconds left, HOURS is
        // 90061 / 3600 = 25 when isFinal, else 25 % 24 = 1, shown as 01 with doubleDigits.
        val countdownValue = when (countdown) {
            CountdownTag.MONTHS -> {
                if (isFinal) value / 2592000 else (value / 2592000) % 12
            }
            CountdownTag.DAYS -> {
                if (isFinal) value / 86400 else (value / 86400) % 30
            }
            CountdownTag.HOURS -> {
                if (isFinal) value / 3600 else (value / 3600) % 24
            }
            CountdownTag.MINUTES -> {
                if (isFinal) value / 60 else (value / 60) % 60
            }
            CountdownTag.SECONDS -> {
                if (isFinal) value else value % 60
            }
        }

        return format.format(countdownValue)
    }

    /**
     * Returns now plus countdownValue seconds, e.g. 3600 gives a date one hour ahead.
     */
    internal fun getEndDate(countdownValue: Long): Date {
        val date = Date()
        date.time += countdownValue * 1000
        return date
    }

    private fun currentDate(): Date = Date()
}
