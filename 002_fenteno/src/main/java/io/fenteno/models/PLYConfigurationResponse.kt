/*
 * Deserializes a configuration response; the JSON key "config" fills configuration, and missing
 * keys give null or an empty product list.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
internal data class PLYConfigurationResponse(
    @SerialName("config")
    val configuration: PLYConfiguration? = null,
    val products: List<PLYProduct>? = emptyList<PLYProduct>(),
)
