/*
 * Decodes an image component whose URL, content mode and sizes all default to null when missing.
 */
package io.fenteno.views.template.models

import io.fenteno.views.presentation.models.ImageSize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded polymorphically as a Component, the type value image selects this class.
 */
@Serializable
@SerialName("image")
data class Image(
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("content_mode") val contentMode: String? = null,
    @SerialName("sizes") val sizes: List<ImageSize>? = null
) : Component()
