/*
 * Carries one required token string, serialized under the JSON key "token".
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PLYRedemptionBody(@SerialName("token") val token: String)
