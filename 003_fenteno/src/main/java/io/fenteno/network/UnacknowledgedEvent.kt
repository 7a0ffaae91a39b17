package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire-format DTO for an unacknowledged event.
 */
@Serializable
internal data class UnacknowledgedEvent(
    @SerialName("eventId")
    val eventId: String
)
