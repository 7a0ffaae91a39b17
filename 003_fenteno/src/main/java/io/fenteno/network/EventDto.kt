/*
 * Describes one serializable event with an id and a name, plus optional properties, user
 * attributes and built-in attributes that default to null when absent.
 */
package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
class EventDto(
    @SerialName("id")
    val id:String,
    @SerialName("name")
    val name:String,
    @SerialName("properties")
    val properties: PLYEventProperties? = null,
    @SerialName("user_attributes")
    val userAttributes: Map<String, JsonElement?>? = null,
    @SerialName("built_in_attributes")
    val builtInAttributes: Map<String, JsonElement?>? = null

)
