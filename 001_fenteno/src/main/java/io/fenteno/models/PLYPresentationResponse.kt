/*
 * Holds the presentation payload decoded from the JSON field "presentation", when the response
 * includes one.
 */
package io.fenteno.models

import io.fenteno.network.dto.PresentationResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the "presentation" key is missing, the default sets presentation to null and decoding does
 * not fail.
 */
@Serializable
internal data class PLYPresentationResponse(
    @SerialName("presentation")
    val presentation: PresentationResponse? = null
)
