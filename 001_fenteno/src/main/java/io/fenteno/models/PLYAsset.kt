/*
 * Describes a serializable asset with a type, defaulting to IMAGE, plus optional regular and
 * dark-mode URLs.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYAsset(
    @SerialName("type")
    val type: PLYAssetType = PLYAssetType.IMAGE,
    @SerialName("url")
    val url: String? = null,
    @SerialName("dark_url")
    val darkUrl: String? = null,
)
