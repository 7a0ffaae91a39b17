/*
 * Titled link that can be parceled and serialized; url may be null or omitted, but title has no
 * default and must be supplied.
 */
package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ExternalLink(
    @SerialName("url")
    val url: String? = null,
    @SerialName("title")
    val title: String
): Parcelable
