/*
 * Sealed serializable base for components that hold child components decoded from the components
 * key.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ParentComponent: Component() {
    @SerialName("components")
    internal var components: List<Component?>? = null

    /**
     * A missing list gives an empty list, and null entries are dropped.
     */
    fun components(): List<Component> {
        return components?.filterNotNull() ?: emptyList()
    }
}
