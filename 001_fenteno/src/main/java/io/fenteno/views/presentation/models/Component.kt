/*
 * Serializable base for presentation components. It holds flags, tap actions and selection state
 * decoded from JSON. From these it derives the list of actions to run, collects actions
 * recursively through ParentComponent children, matches selections and packs the safe areas into a
 * bitmask.
 */
package io.fenteno.views.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.Fenteno
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Component : Styled() {

    /**
     * Read at runtime from the SerialName annotation on the concrete subclass. It is an empty
     * string when the subclass has none.
     */
    val type: String get() = javaClass.getAnnotation(SerialName::class.java)?.value.orEmpty()
    @SerialName("focusable")
    var focusable: Boolean? = null
    @SerialName("selected")
    var selected: SelectOption? = null
    @SerialName("on_tap")
    var action: Action? = null
    @SerialName("actions")
    var actions: List<Action>? = null
        get() = field ?: listOfNotNull(action)
    @SerialName("tile_selected_actions")
    var tileSelectedActions: List<Action> = listOf()
    @SerialName("expand_to_fill")
    var expandToFill: Boolean? = null
    @SerialName("safe_area_top")
    var safeAreaTop: Boolean = false
    @SerialName("safe_area_bottom")
    var safeAreaBottom: Boolean = false

    open fun hasHeight(): Boolean {
        return style().height != null || style().size != null || style().thickness != null
    }

    open fun hasWidth(): Boolean {
        return style().width != null
    }

    fun actions() : List<Action> {
        // The getter already covers null. ifEmpty also covers an explicitly empty "actions" list
        // by falling back to on_tap.
        val actions = this.actions.orEmpty().ifEmpty {
            listOfNotNull(action)
        }

        // A lone purchase or restore action in Full running mode gets close_all appended, so
        // [purchase] becomes [purchase, close_all]. Lists with two or more actions are returned
        // unchanged.
        return if(actions.size == 1 && actions.first().type in setOf(ActionType.purchase, ActionType.restore) && Fenteno.runningMode == PLYRunningMode.Full) {
            actions + Action(ActionType.close_all)
        }
        else actions
    }

    fun allActions(): List<Action> {
        val actions = mutableListOf<Action>()

        // Depth-first: this component's own actions come first, including the on_tap fallback from
        // the getter, then each child's subtree in order.
        if(this.actions != null) {
            actions.addAll(this.actions.orEmpty())
        }

        if(this is ParentComponent) {
            components().forEach { component ->
                actions.addAll(component.allActions())
            }
        }
        return actions
    }

    private fun actionTypes() : List<ActionType> {
        // Actions without a type are dropped.
        return this.actions?.mapNotNull { it.type } ?: emptyList()
    }

    fun hasAction(vararg actions: ActionType): Boolean {
        return this.actionTypes().intersect(actions.toSet()).isNotEmpty()
    }

    fun hasMainAction(vararg actions: ActionType): Boolean {
        // Only the first action's type counts, so a component with no actions never matches.
        return actions.contains(this.actionTypes().firstOrNull())
    }

    fun hasOptionsSelected(selectId: String, options: List<String> = listOf()): Boolean {
        return this.selected?.let {
            // The inner return exits the function. The result is true only when the select id
            // matches and one of these holds: the selection is non-default with no options and at
            // least min options are chosen; any listed option is chosen; or the selection is
            // default and fewer than min options are chosen. For example, default=false, no
            // options, min 1 and options ["a"] give true.
            return ((!it.default && it.options.isEmpty() && options.size >= it.min) || it.options.any { id -> options.contains(id) } || (it.default && options.size < it.min)) && it.id == selectId
        } ?: false
    }

    /**
     * Top sets bit 1 and bottom sets bit 2, so both give 3 and neither gives 0.
     */
    fun safeAreas(): Int {
        var result = 0
        if (safeAreaTop) {
            result = result or 0b01 /* First bit */
        }
        if (safeAreaBottom) {
            result = result or 0b10 /* Second bit */
        }
        return result
    }

}
