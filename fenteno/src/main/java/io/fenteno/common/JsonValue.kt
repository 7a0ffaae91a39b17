package io.fenteno.common

import io.fenteno.internal.util.DateUtils
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The JSON value of an attribute entry, for request bodies that kotlinx.serialization encodes
 * (a `Map<String, Any>` can't be encoded as it is).
 */
internal fun mapJsonValue(entry: Map.Entry<String, Any?>): JsonElement? = toJsonElement(entry.value)

/**
 * Strings, numbers and booleans map to primitives, enums to their name, dates to ISO-8601
 * text, collections and arrays to arrays, maps to objects (keys as strings), null to
 * JSON null; any other value is sent as its string form.
 */
private fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Date -> JsonPrimitive(DateUtils.toISO8601(value))
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
    is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
    is Array<*> -> JsonArray(value.map { toJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}
