package io.fenteno.network

import io.fenteno.common.mapJsonValue
import io.fenteno.ext.PLYEvent

/**
 * The wire form of this event. [userAttributes] and [sessionData] are attached only for the events
 * listed in the configuration's `user_attributes_tracked_events`.
 */
internal fun PLYEvent.toEventDto(
    userAttributes: Map<String, Any?>? = null,
    sessionData: Map<String, Any?>? = null,
): EventDto = EventDto(
    id = id,
    name = name,
    properties = properties,
    userAttributes = userAttributes?.mapValues { mapJsonValue(it) },
    builtInAttributes = sessionData?.mapValues { mapJsonValue(it) },
)
