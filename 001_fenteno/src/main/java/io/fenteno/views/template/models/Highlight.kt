package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A styled highlight over an optional [range], with an optional tap [action].
 */
@Serializable
@SerialName("highlight")
data class Highlight(
    @SerialName("range") val range: HighlightRange? = null,
    @SerialName("on_tap") val action: Action? = null,
) : Styled()
