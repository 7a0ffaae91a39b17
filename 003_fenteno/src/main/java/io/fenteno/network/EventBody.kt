/*
 * Wraps a list of events under the JSON key "events" for serialization.
 */
package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class EventBody(
    @SerialName("events")
    val events: List<EventDto>,
)
