/*
 * Holds serializable Lottie component settings; any field missing from the input decodes as null.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "lottie" marks this subclass in polymorphic Component data.
 */
@Serializable
@SerialName("lottie")
data class Lottie(
    @SerialName("animation_url") val animationUrl: String? = null,
    @SerialName("repeat") val repeat: Boolean? = null,
    @SerialName("zoom_to_fill") val zoomToFill: Boolean? = null,
): Component()
