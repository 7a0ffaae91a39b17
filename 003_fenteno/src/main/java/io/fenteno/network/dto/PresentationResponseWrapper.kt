/*
 * Holds a presentation read from the "presentation" key; a missing key gives null.
 */
package io.fenteno.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PresentationResponseWrapper(
    @SerialName("presentation")
    val presentation: PresentationResponse? = null
)
