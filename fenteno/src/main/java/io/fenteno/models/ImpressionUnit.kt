package io.fenteno.models

import kotlinx.serialization.SerialName

/**
 * Unit of a campaign's [ImpressionCap].
 */
enum class ImpressionUnit(val value: String) {
    @SerialName("displays")
    DISPLAYS("displays")
}
