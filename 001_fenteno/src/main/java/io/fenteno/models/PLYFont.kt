/*
 * Serializable holder for a font name, which may be absent and defaults to null.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ExcludeGenerated
data class PLYFont(
    @SerialName("name")
    val name: String? = null
) {

}
