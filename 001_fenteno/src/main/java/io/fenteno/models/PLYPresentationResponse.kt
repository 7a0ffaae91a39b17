package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "presentation" key decodes to null instead of failing.
 */
@Serializable
internal data class PLYPresentationResponse(
    @SerialName("presentation")
    val presentation: PLYInternalPresentation? = null
)
