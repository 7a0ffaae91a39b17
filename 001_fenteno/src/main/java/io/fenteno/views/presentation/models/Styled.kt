/*
 * Picks a component's Style from a serialized map keyed by state, falling back first to the
 * normal-state entry and then to DefaultStyle.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {

    @SerialName("styles")
    var styles: Map<String, Style>? = null

    var state: ComponentState = ComponentState.normal
        set(value) {
                field = value
        }

    open fun style(): Style {
        return styles?.get(state.value) ?: defaultStyle()
    }

    open fun defaultStyle(): Style {
        return styles?.get(ComponentState.normal.value) ?: DefaultStyle()
    }

    /**
     * True only when the map holds its own entry for that state; the defaultStyle fallbacks don't
     * count.
     */
    fun hasState(state: ComponentState): Boolean {
        return styles?.get(state.value) != null
    }
}
