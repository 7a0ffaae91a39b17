/*
 * Serializable response holding an optional configuration, read from the key "config", and a
 * product list that defaults to empty when absent.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYConfigurationResponse(
    @SerialName("config")
    val configuration: PLYConfiguration? = null,
    val products: List<PLYProduct>? = listOf()
)
