/*
 * Spacer component whose current style's size, when set, gives it both a height and a width.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spacer")
class Spacer: Component() {

    override fun hasHeight() = super.hasHeight() || style().size != null
    override fun hasWidth() = super.hasWidth() || style().size != null
}
