/*
 * Serializable template action whose snake_case JSON keys map to camelCase properties. Every field
 * is nullable and defaults to null, so keys absent from the input decode as null.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ActionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Action(
    @SerialName("type")
    val type: ActionType? = null,
    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,
    @SerialName("presentation_vendor_id")
    val presentationVendorId: String? = null,
    @SerialName("placement_vendor_id")
    val placementVendorId: String? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("url")
    val url: String? = null
)
