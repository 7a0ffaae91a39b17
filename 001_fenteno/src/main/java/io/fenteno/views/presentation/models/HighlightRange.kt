/*
 * Start and end bounds for a Highlight; both are required JSON keys.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HighlightRange(
    @SerialName("start") val start: Int,
    @SerialName("end") val end: Int
)
