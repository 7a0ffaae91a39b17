/*
 * Styled highlight with an optional range and tap action; omitted JSON keys decode to null.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("highlight")
data class Highlight(
    @SerialName("range") val range: HighlightRange? = null,
    @SerialName("on_tap") val action: Action? = null
) : Styled()
