/*
 * Deserializes an image component tagged "image", holding light and dark URLs for normal and
 * selected states, and picks which URL to show from the dark mode flag.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("image")
data class Image(
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("dark_image_url") val imageUrlDark: String? = null,
    @SerialName("image_selected_url") val imageSelectedUrl: String? = null,
    @SerialName("dark_image_selected_url") val imageUrlSelectedDark: String? = null,
    @SerialName("content_mode") val contentMode: String? = null,
    @SerialName("sizes") val sizes: List<ImageSize>? = null
) : Component() {
    /**
     * Returns the dark URL only when it is set and dark mode is on, else the light URL, which may
     * be null.
     */
    fun imageUrl(): String? {
        return if(imageUrlDark != null) {
            if(PLYPresentationManager.isDarkModeEnabled()) {
                imageUrlDark
            } else imageUrl
        } else imageUrl
    }

    /**
     * Same rule for the selected state; it never falls back to the unselected URL.
     */
    fun imageUrlSelected(): String? {
        return if(imageUrlSelectedDark != null) {
            if(PLYPresentationManager.isDarkModeEnabled()) {
                imageUrlSelectedDark
            } else imageSelectedUrl
        } else imageSelectedUrl
    }
}
