/*
 * Models billing periods written as ISO-8601 duration strings, with fixed singletons for common
 * periods and UNKNOWN for anything else. retrieve matches the exact text against the singletons
 * first and only then falls back to the regex parser, which can fold a two-part period into one
 * unit. Each instance converts its unit count, multiplied by a cycle count, into days, weeks,
 * months, quarters or years using average calendar lengths, and builds localized text through
 * PLYManager's context.
 */
package io.fenteno.models

import io.fenteno.common.getPlural
import io.fenteno.managers.PLYManager
import kotlin.math.roundToInt

sealed class PLYProductPeriod(open val regex: String, open val unit: PLYPeriodUnit, open val numberOfUnit: Int) {
    object DAILY : PLYProductPeriod("P1D", PLYPeriodUnit.DAY, 1)
    object WEEKLY : PLYProductPeriod("P1W", PLYPeriodUnit.WEEK, 1)
    object BIWEEKLY : PLYProductPeriod("P2W", PLYPeriodUnit.WEEK, 2)
    object QUATRIWEEKLY : PLYProductPeriod("P4W", PLYPeriodUnit.WEEK, 4)
    object MONTHLY : PLYProductPeriod("P1M", PLYPeriodUnit.MONTH, 1)
    object BIMONTLY : PLYProductPeriod("P2M", PLYPeriodUnit.MONTH, 2)
    object QUARTELY : PLYProductPeriod("P3M", PLYPeriodUnit.MONTH, 3)
    object SEMIANNUALLY : PLYProductPeriod("P6M", PLYPeriodUnit.MONTH, 6)
    object YEARLY : PLYProductPeriod("P1Y", PLYPeriodUnit.YEAR, 1)
    /**
     * The full input string is kept as regex, so two UNKNOWNs with equal unit and count still
     * differ when built from different texts; being a plain class, each parse yields a new
     * instance.
     */
    class UNKNOWN(override val regex: String, override val unit: PLYPeriodUnit, override val numberOfUnit: Int) : PLYProductPeriod(regex, unit, numberOfUnit)

    override fun toString(): String {
        /**
         * simpleName makes singletons print under their own object name and parsed periods as
         * UNKNOWN.
         */
        return "${javaClass.simpleName}(regex=$regex, unit=$unit, numberOfUnit=$numberOfUnit)"
    }

    fun toLocale(): String {
        // Yields an empty string when no context is available.
        return PLYManager.safeContext?.getPlural(this.unit.locale, this.numberOfUnit) ?: ""
    }

    fun toLocaleDuration(cycles: Int = 1): String {
        // The count passed is numberOfUnit times cycles, so BIWEEKLY with cycles 3 asks for the
        // plural of 6.
        return PLYManager.safeContext?.getPlural(this.unit.localeDuration, this.numberOfUnit * cycles) ?: ""
    }

    fun numberOfDays(cycles: Int = 1): Double {
        return when(this.unit) {
            PLYPeriodUnit.DAY -> this.numberOfUnit * cycles * 1.0
            PLYPeriodUnit.WEEK -> this.numberOfUnit * cycles * 7.0
            // A month counts as 365.25/12 = 30.4375 days, so MONTHLY with cycles 3 gives 91.3125.
            PLYPeriodUnit.MONTH -> 30.4375 * this.numberOfUnit * cycles
            PLYPeriodUnit.YEAR -> 365.25 * this.numberOfUnit * cycles
        }
    }

    fun numberOfWeeks(cycles: Int = 1): Double {
        return when (this.unit) {
            PLYPeriodUnit.WEEK -> this.numberOfUnit * cycles.toDouble()
            else -> this.numberOfDays(cycles) / 7
        }
    }

    fun numberOfMonths(cycles: Int = 1): Double {
        return when(this.unit) {
            // The Int product is divided by the Double 365.25; WEEKLY on the next branch gives
            // 84/365.25 ≈ 0.23.
            PLYPeriodUnit.DAY -> this.numberOfUnit * cycles * 12/365.25
            PLYPeriodUnit.WEEK -> this.numberOfUnit * cycles * 12 * 7/365.25
            PLYPeriodUnit.MONTH -> this.numberOfUnit.toDouble() * cycles
            PLYPeriodUnit.YEAR -> this.numberOfUnit * cycles * 12.0
        }
    }

    fun numberOfQuarters(cycles: Int = 1): Double {
        return when(this.unit) {
            PLYPeriodUnit.DAY -> this.numberOfUnit * cycles * 4/365.25
            PLYPeriodUnit.WEEK -> this.numberOfUnit * cycles * 4 * 7/365.25
            // QUARTELY yields exactly 1.0.
            PLYPeriodUnit.MONTH -> this.numberOfUnit * cycles/3.0
            PLYPeriodUnit.YEAR -> this.numberOfUnit * cycles * 4.0
        }
    }

    fun numberOfYears(cycles: Int = 1): Double {
        return when(this.unit) {
            PLYPeriodUnit.DAY -> this.numberOfUnit * cycles/365.25
            PLYPeriodUnit.WEEK -> this.numberOfUnit * cycles * 7/365.25
            PLYPeriodUnit.MONTH -> this.numberOfUnit * cycles/12.0
            PLYPeriodUnit.YEAR -> this.numberOfUnit.toDouble() * cycles
        }
    }

    companion object {
        fun retrieve(regexToParse: String?): PLYProductPeriod? {
            // A null or unlisted string matches no branch and falls through to parse.
            return when (regexToParse) {
                DAILY.regex -> DAILY
                WEEKLY.regex -> WEEKLY
                BIWEEKLY.regex -> BIWEEKLY
                QUATRIWEEKLY.regex -> QUATRIWEEKLY
                MONTHLY.regex -> MONTHLY
                BIMONTLY.regex -> BIMONTLY
                QUARTELY.regex -> QUARTELY
                SEMIANNUALLY.regex -> SEMIANNUALLY
                YEARLY.regex -> YEARLY
                else -> {
                    parse(regexToParse)
                }
            }
        }

        // Parses an ISO-8601 style period, combining two components (e.g. "P1M2W") into one period
        private fun parse(regexToParse: String?): PLYProductPeriod? {
            // Groups 2 and 3 hold the optional leading number and unit, 5 and 6 the required
            // trailing ones; for "P1M" the optional part backtracks to empty, while "P1M2W" gives
            // 1,M and 2,W.
            val regexCombinedPeriods = Regex("P(([0-9]+)([DWMY]+))?(([0-9]+)([DWMY]+))")
            val matches = regexCombinedPeriods.findAll(regexToParse ?: "")

            var retrievedPeriod : PLYProductPeriod? = null

            // findAll is unanchored and each valid match overwrites retrievedPeriod, so the last
            // one wins; a null or matchless input returns null.
            matches.forEach { match ->
                // Extracting the groups
                val firstUnitString = match.groupValues.getOrNull(6)
                // [DWMY]+ can capture several letters such as "MM", which map to null and make the
                // match contribute nothing.
                val firstUnit: PLYPeriodUnit? = when (firstUnitString) {
                    "D" -> PLYPeriodUnit.DAY
                    "W" -> PLYPeriodUnit.WEEK
                    "M" -> PLYPeriodUnit.MONTH
                    "Y" -> PLYPeriodUnit.YEAR
                    else -> null
                }

                // When the optional leading group did not take part, its value is empty and maps
                // to null.
                val secondUnitString = match.groupValues.getOrNull(3)
                val secondUnit: PLYPeriodUnit? = when (secondUnitString) {
                    "D" -> PLYPeriodUnit.DAY
                    "W" -> PLYPeriodUnit.WEEK
                    "M" -> PLYPeriodUnit.MONTH
                    "Y" -> PLYPeriodUnit.YEAR
                    else -> null
                }

                // Digits too large for Int fall back to 1 for the trailing part and 0 for the
                // leading one.
                val firstNumber = match.groupValues.getOrNull(5)?.toIntOrNull() ?: 1
                val secondNumber = match.groupValues.getOrNull(2)?.toIntOrNull() ?: 0

                val firstPeriod = firstUnit?.let {
                    PLYProductPeriod.UNKNOWN(regexToParse ?: "", it, firstNumber)
                }
                val secondPeriod = secondUnit?.let {
                    return@let PLYProductPeriod.UNKNOWN(regexToParse ?: "", it, secondNumber)
                }

                if(firstPeriod != null && secondPeriod != null) {
                    // For "P1M2W" this is 30.4375 + 14 = 44.4375, rounded to 44 days.
                    val totalNumberOfDays = (firstPeriod.numberOfDays() + secondPeriod.numberOfDays()).roundToInt()
                    // The total is re-expressed in whichever unit has the lower ordinal in
                    // PLYPeriodUnit and rounded, e.g. 44 days as weeks is 44/7 ≈ 6.29, giving 6.
                    val smallestUnit = if (firstPeriod.unit.ordinal < secondPeriod.unit.ordinal) firstPeriod.unit else secondPeriod.unit
                    val periodInDays = PLYProductPeriod.UNKNOWN(regexToParse ?: "", PLYPeriodUnit.DAY, totalNumberOfDays)
                    retrievedPeriod = when(smallestUnit) {
                        PLYPeriodUnit.DAY -> periodInDays
                        PLYPeriodUnit.WEEK -> PLYProductPeriod.UNKNOWN(regexToParse ?: "", PLYPeriodUnit.WEEK, periodInDays.numberOfWeeks().roundToInt())
                        PLYPeriodUnit.MONTH -> PLYProductPeriod.UNKNOWN(regexToParse ?: "", PLYPeriodUnit.MONTH, periodInDays.numberOfMonths().roundToInt())
                        PLYPeriodUnit.YEAR -> PLYProductPeriod.UNKNOWN(regexToParse ?: "", PLYPeriodUnit.YEAR, periodInDays.numberOfYears().roundToInt())
                    }
                } else if(firstPeriod != null) {
                    // A single-component period is returned unchanged.
                    retrievedPeriod = firstPeriod
                }
            }

            return retrievedPeriod
        }
    }
}
