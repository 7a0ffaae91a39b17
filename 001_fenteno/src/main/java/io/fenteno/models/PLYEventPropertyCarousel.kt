/*
 * Carries carousel slide state for an event and encodes it, through the shared PLYJsonProvider
 * encoder, either as a JSON string or as a map, giving null if encoding fails.
 */
package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PLYEventPropertyCarousel(
    @SerialName("selected_slide") val selectedSlide: Int? = null,
    @SerialName("number_of_slides") val numberOfSlides: Int? = null,
    @SerialName("is_carousel_auto_playing") val isCarouselAutoPlaying: Boolean = false,
    @SerialName("default_slide") val defaultSlide: Int? = null,
    @SerialName("previous_slide") val previousSlide: Int? = null,
) {
    /**
     * Encodes to a JSON string, then parses it back through JSONObject, so the map's keys are the
     * snake_case serial names rather than the property names.
     */
    fun toMap(): Map<String, Any?>? {
        try {
            val json = PLYJsonProvider.json.encodeToString(PLYEventPropertyCarousel.serializer(), this)
            val jsonObject = JSONObject(json)
            return jsonObject.toMap()
        } catch (t: Throwable) {
            return null
        }
    }

    fun toJson(): String? {
        try {
            return PLYJsonProvider.json.encodeToString(PLYEventPropertyCarousel.serializer(), this)
        } catch (t: Throwable) {
            return null
        }
    }
}
