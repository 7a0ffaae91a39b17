package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.managers.PLYPresentationManager
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A color for each theme, as hex strings. Both default to null, so JSON missing either key still
 * deserializes.
 */
@Serializable
@Parcelize
data class Colors(
    @SerialName("light")
    val light: String? = null,
    @SerialName("dark")
    val dark: String? = null
) : Parcelable {
    /**
     * Dark mode without a dark color falls back to light, so null only when light is missing too.
     */
    fun color(): String? =
        if (PLYPresentationManager.isDarkModeEnabled() && dark != null) {
            dark
        } else {
            light
        }
}
