/*
 * Holds a trigger's optional event name, its actions and its campaign ids.
 */
package io.fenteno.models

import io.fenteno.views.presentation.models.Action
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent; campaign ids are read from the serialized
 * key campaigns.
 */
@Serializable
data class PLYTrigger(
    val event: String? = null,
    val actions: List<Action> = listOf(),
    @SerialName("campaigns")
    val campaignsId: List<String> = listOf()
)
