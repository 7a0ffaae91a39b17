/*
 * Defines a serializable scroll component that wraps one optional child and is named "scroll" when
 * encoded as a Component.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to no child and vertical direction, but an explicit null direction stays
 * null.
 */
@Serializable
@SerialName("scroll")
data class Scroll(
    @SerialName("component")
    val child: Component? = null,
    @SerialName("direction")
    val direction: Direction? = Direction.vertical
) : Component()
