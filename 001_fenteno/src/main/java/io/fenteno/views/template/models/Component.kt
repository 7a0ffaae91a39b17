/*
 * Serializable base for template components built on Styled, mapping the on_tap, actions and
 * expand_to_fill keys. Its helpers resolve the action list from either key and answer size and
 * action-type queries.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ActionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Component : Styled() {

    var type: String = ""

    var focusable: Boolean? = null

    @SerialName("on_tap")
    var action: Action? = null

    // Falls back to the single on_tap action when no list is set
    @SerialName("actions")
    var actions: List<Action>? = null
        get() = field ?: listOfNotNull(action)

    @SerialName("expand_to_fill")
    var expandToFill: Boolean? = null

    open fun hasHeight(): Boolean {
        // Any one of height, size or thickness counts as a height.
        return style().height != null || style().size != null || style().thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }

    fun actions(): List<Action> =
        when {
            // An empty list also falls back, so on_tap is returned where the getter would return
            // nothing.
            actions.isNullOrEmpty() -> listOfNotNull(action)
            else -> actions ?: emptyList()
        }


    fun actionTypes(): List<ActionType> = actions?.mapNotNull { it.type } ?: emptyList()

    fun hasAction(vararg actions: ActionType): Boolean =
        actionTypes().intersect(actions.toSet()).isNotEmpty()

    fun hasMainAction(vararg actions: ActionType): Boolean =
        actionTypes().firstOrNull() in actions

}
