/*
 * Describes a Lottie animation component decoded from JSON, holding separate light and dark URLs
 * for the normal and selected states; its two accessors choose the URL matching the current dark
 * mode setting.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registered under the polymorphic name "lottie"; every field defaults to null, so absent keys
 * still decode.
 */
@Serializable
@SerialName("lottie")
data class Lottie(
    @SerialName("animation_url")
    val animationUrl: String? = null,
    @SerialName("dark_animation_url")
    val animationUrlDark: String? = null,
    @SerialName("animation_selected_url")
    val animationSelectedUrl: String? = null,
    @SerialName("dark_animation_selected_url")
    val animationSelectedUrlDark: String? = null,
    @SerialName("repeat")
    val repeat: Boolean? = null,
    @SerialName("zoom_to_fill")
    val zoomToFill: Boolean? = null
) : Component() {

    /**
     * Dark URL wins only when it is set and dark mode is on; otherwise the light URL is returned,
     * even if null.
     */
    fun animationUrl(): String? {
        return animationUrlDark?.let {
            if (PLYPresentationManager.isDarkModeEnabled()) animationUrlDark else animationUrl
        } ?: run {
            animationUrl
        }
    }


    /**
     * Same choice for the selected state.
     */
    fun animationSelectedUrl(): String? {
        return animationSelectedUrlDark?.let {
            if (PLYPresentationManager.isDarkModeEnabled()) animationSelectedUrlDark else animationSelectedUrl
        } ?: run {
            animationSelectedUrl
        }
    }
}
