/*
 * Keeps styles keyed by component-state value and resolves which style applies for the current
 * state.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {

    @SerialName("styles")
    var styles: Map<String, Style>? = null

    var state: ComponentState = ComponentState.normal

    open fun style(): Style {
        // Falls back to the normal entry, then DefaultStyle, so an unset state or a null map still
        // yields a style.
        return styles?.get(state.value) ?: defaultStyle()
    }

    open fun defaultStyle(): Style {
        return styles?.get(ComponentState.normal.value) ?: DefaultStyle()
    }

    fun hasState(state: ComponentState) = styles?.get(state.value) != null

}
