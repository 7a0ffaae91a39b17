package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An image of the catalogue, such as a product icon.
 */
@Serializable
@Parcelize
data class PLYImage(
    @SerialName("image_key")
    val key: String? = null,
    @SerialName("image_url")
    val url: String? = null
) : Parcelable
