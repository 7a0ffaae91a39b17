/*
 * Sealed serializable base for components that carry a child list under the "components" key.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ParentComponent : Component() {

    @SerialName("components")
    internal var components : List<Component?>? = null
    /**
     * Gives an empty list when the field is null and drops null entries.
     */
    fun components() : List<Component> = components?.filterNotNull() ?: listOf()
}
