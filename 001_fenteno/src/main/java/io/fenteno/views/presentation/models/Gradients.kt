/*
 * Holds optional dark and light background gradients read from serialized data, and picks one
 * according to dark mode.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Gradients(
    @SerialName("dark")
    val dark: BackgroundGradient? = null,
    @SerialName("light")
    val light: BackgroundGradient? = null
) {
    fun color(): BackgroundGradient? =
        if (PLYPresentationManager.isDarkModeEnabled() && dark != null) {
            dark
        } else {
            light
        }
}
