/*
 * Holds a value counted in an ExposureUnit; any missing field decodes to its default, giving zero
 * seconds.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExposureWindow(
    @SerialName("unit")
    val unit: ExposureUnit = ExposureUnit.SECONDS,
    @SerialName("value")
    val value: Long = 0
)
