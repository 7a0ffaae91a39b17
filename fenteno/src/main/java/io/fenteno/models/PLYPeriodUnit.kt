package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unit of a store period. Declared from the smallest to the largest: PLYProductPeriod compares the
 * ordinals to keep the smaller unit.
 *
 * @property locale base name of the plural strings for the unit ("month", "3 months").
 * @property localeDuration base name of the plural strings for a length ("1 month", "3 months").
 */
@Serializable
enum class PLYPeriodUnit(val locale: String, val localeDuration: String) {
    @SerialName("DAY")
    DAY("ply_period_day", "ply_duration_day"),

    @SerialName("WEEK")
    WEEK("ply_period_week", "ply_duration_week"),

    @SerialName("MONTH")
    MONTH("ply_period_month", "ply_duration_month"),

    @SerialName("YEAR")
    YEAR("ply_period_year", "ply_duration_year")
}
