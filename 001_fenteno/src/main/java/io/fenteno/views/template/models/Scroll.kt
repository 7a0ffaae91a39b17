/*
 * Models a serialized scroll component with one optional child, scrolling vertically when the
 * "direction" key is absent.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
internal data class Scroll(
    @SerialName("component")
    val child: Component? = null,
    @SerialName("direction")
    val direction: Direction? = Direction.vertical
): Component()
