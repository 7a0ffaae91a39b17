package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Most displays of a campaign. Missing keys decode to zero displays.
 */
@Serializable
data class ImpressionCap(
    @SerialName("unit")
    val unit: ImpressionUnit = ImpressionUnit.DISPLAYS,
    @SerialName("value")
    val value: Long = 0
)
