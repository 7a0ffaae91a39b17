/*
 * Describes a purchase context read from JSON, where every field is nullable with a null default,
 * plus a derived list of attributes to restore.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYPurchaseContext(
    val version: Int? = null,
    val source: String? = null,
    val sandbox: Boolean? = null,
    val replay: Boolean? = null,
    @SerialName("built_in_attributes") val builtInAttributes: List<PLYPurchaseContextAttribute>? = null,
    @SerialName("custom_attributes") val customAttributes: List<PLYPurchaseContextAttribute>? = null,
    @SerialName("user_attributes") val userAttributes: List<PLYPurchaseContextAttribute>? = null,
) {
    /**
     * Non-empty custom attributes win; otherwise user attributes are used, else an empty list, so
     * custom=[] with user=[a] yields [a].
     */
    val attributesToRestore: List<PLYPurchaseContextAttribute>
        get() = customAttributes?.takeIf { it.isNotEmpty() } ?: userAttributes ?: emptyList()
}
