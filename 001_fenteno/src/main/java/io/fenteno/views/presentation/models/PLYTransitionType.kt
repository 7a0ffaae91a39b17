/*
 * Lists the transition styles a presentation may use; kotlinx.serialization reads and writes each
 * one by its SerialName string rather than its Kotlin name.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYTransitionType {
    @SerialName("full_screen")
    FULLSCREEN,

    @SerialName("push")
    PUSH,

    @SerialName("modal")
    MODAL,

    @SerialName("drawer")
    DRAWER,

    @SerialName("popin")
    POPIN,

    @SerialName("inline_paywall")
    INLINE_PAYWALL
}
