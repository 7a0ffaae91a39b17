package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One rendition of an image, with its pixel size. An absent width or height stays null, and such
 * a size is never picked for a view.
 */
@Serializable
data class ImageSize(
    @SerialName("url")
    val url: String? = null,
    @SerialName("width")
    val width: Int? = null,
    @SerialName("height")
    val height: Int? = null
)
