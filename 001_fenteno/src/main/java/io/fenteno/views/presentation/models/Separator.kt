/*
 * A serializable separator component that reports an explicit height and width whenever its style
 * sets a thickness, even if the base component reports none.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
data class Separator(
    @SerialName("is_horizontal")
    val isHorizontal: Boolean? = null
): Component() {

    override fun hasHeight(): Boolean {
        // Thickness counts for both axes here, whatever isHorizontal holds.
        return super.hasHeight() || style().thickness != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || style().thickness != null
    }

}
