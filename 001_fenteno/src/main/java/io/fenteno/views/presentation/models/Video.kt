/*
 * Serializable video component whose light and dark URLs, for normal and selected states, are
 * chosen at call time from the presentation manager's dark-mode flag.
 */
package io.fenteno.views.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("video")
data class Video(
    @SerialName("video_url")
    val videoUrl : String? = null,
    @SerialName("dark_video_url")
    val videoUrlDark : String? = null,
    @SerialName("video_selected_url")
    val videoSelectedUrl : String? = null,
    @SerialName("dark_video_selected_url")
    val videoSelectedUrlDark : String? = null,
    @SerialName("is_muted")
    val isMuted : Boolean = false,
    @SerialName("content_mode")
    val contentMode : String = "fill",
    @SerialName("repeat")
    val repeat : Boolean = true,
) : Component() {

    /**
     * Returns the dark URL only when one is set and dark mode is on; with no dark URL and dark
     * mode on, videoUrl is returned.
     */
    fun videoUrl() : String? {
        videoUrlDark?.let {
            return if(PLYPresentationManager.isDarkModeEnabled()) videoUrlDark
            else videoUrl

        } ?: run {
            return videoUrl
        }
    }

    /**
     * Same rule for the selected state, so a missing dark selected URL falls back to
     * videoSelectedUrl.
     */
    fun selectedVideoUrl() : String? {
        videoSelectedUrlDark?.let {
            return if(PLYPresentationManager.isDarkModeEnabled()) videoSelectedUrlDark
            else videoSelectedUrl

        } ?: run {
            return videoSelectedUrl
        }
    }

}
