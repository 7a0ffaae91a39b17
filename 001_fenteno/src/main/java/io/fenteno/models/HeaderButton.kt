/*
 * Describes a header button decoded from JSON with kotlinx.serialization, where each snake_case
 * key maps to a field and a missing key takes the constructor default. Callers read the button's
 * steps through actions(), which always returns a non-null list.
 */
package io.fenteno.models

import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Boolean flags are nullable, so a missing key stays null rather than false; actions()
 * compares isVisible with == true, so null counts as hidden.
 */
@Serializable
data class HeaderButton(
    @SerialName("is_visible")
    val isVisible: Boolean? = null,
    @SerialName("delay")
    val delay: Long = 0,
    @SerialName("alignment")
    val alignment: PLYHeaderButtonAlignment? = PLYHeaderButtonAlignment.TRAILING,
    @SerialName("icon_alignment")
    val iconAlignment: PLYHeaderButtonAlignment = PLYHeaderButtonAlignment.TRAILING,
    @SerialName("spacer_size")
    val spacerSize: Int = 4,
    @SerialName("display_default_icon")
    val displayDefaultIcon: Boolean? = null,
    @SerialName("default_icon_tints")
    val defaultIconTints: Colors? = null,
    @SerialName("icon")
    val icon: HeaderButtonIcon? = null,
    @SerialName("text")
    val text: HeaderButtonText? = null,
    @SerialName("actions")
    val actions: List<Action>? = null,
    @SerialName("is_close_button_visible") val isCloseButtonVisible: Boolean? = null,
    @SerialName("close_button_colors") val closeButtonColors: Colors? = null
) {
    // Falls back to a single close action when no actions are set and the button is visible
    fun actions(): List<Action> {
        // An explicit empty list is treated like a missing one, so [] also gets the fallback.
        return if (actions.isNullOrEmpty()) {
            // For example, isVisible true with actions null yields one close action, while
            // isVisible null or false yields an empty list.
            if (isVisible == true) listOf(Action(ActionType.close))
            else emptyList()
        } else actions
    }
}
