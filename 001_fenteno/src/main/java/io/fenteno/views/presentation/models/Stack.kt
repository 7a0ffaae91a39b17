package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a stack component that can hold other components.
 */
@Serializable
sealed class Stack : ParentComponent() {
    /** "fill_equally" gives every child the same share of the stack's length. **/
    @SerialName("distribution")
    var distribution: String? = null

    /** Space between two children, in dp. **/
    @SerialName("gap")
    var gap: Float? = null
}
