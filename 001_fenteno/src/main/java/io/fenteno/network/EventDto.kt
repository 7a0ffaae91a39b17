/*
 * Describes one analytics event within an event batch: id and name are required, while properties
 * and both attribute maps default to null, and the maps' values may themselves be null.
 */
package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal class EventDto(
    @SerialName("id")
    val id: String,
    @SerialName("name")
    val name: String,
    @SerialName("properties")
    val properties: PLYEventProperties? = null,
    @SerialName("user_attributes")
    val userAttributes: Map<String, JsonElement?>? = null,
    @SerialName("built_in_attributes")
    val builtInAttributes: Map<String, JsonElement?>? = null,
)
