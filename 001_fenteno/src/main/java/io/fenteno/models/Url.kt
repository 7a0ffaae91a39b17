package io.fenteno.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Url(
    @SerialName("dark")
    val dark: String? = null,
    @SerialName("light")
    val light: String? = null,
) {
    // Prefers the dark variant in dark mode when one is set, otherwise falls back to light
    fun url() : String? {
        // Returns null when light is unset and dark is not chosen, even if dark is set.
        return if (PLYPresentationManager.isDarkModeEnabled() && dark != null) dark else light
    }
}
