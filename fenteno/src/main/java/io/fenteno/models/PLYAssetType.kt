package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a [PLYAsset] to prefetch.
 */
@Serializable
enum class PLYAssetType {
    @SerialName("image")
    IMAGE
}
