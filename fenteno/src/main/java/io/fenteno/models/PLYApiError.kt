package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The error of an API answer: `{"error": {"code": .., "messages": [..]}}`.
 */
@Parcelize
@Serializable
data class PLYApiError(
    @SerialName("code")
    val code: String? = null,
    @SerialName("messages")
    val messages: List<String>? = null
) : Parcelable {
    /**
     * The messages, one a line; the code when there is none.
     */
    fun format(): String? = messages?.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: code
}
