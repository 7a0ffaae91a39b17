/*
 * Pairs a FrequencyUnit with a count; when a JSON key is missing, the unit defaults to
 * APP_SESSIONS and the count to zero.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FrequencyCap(
    @SerialName("unit") val unit: FrequencyUnit = FrequencyUnit.APP_SESSIONS,
    @SerialName("value") val value: Long = 0
)
