/*
 * Serializes an event batch as a JSON object holding one events array.
 */
package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class EventBody(@SerialName("events") val events: List<EventDto>)
