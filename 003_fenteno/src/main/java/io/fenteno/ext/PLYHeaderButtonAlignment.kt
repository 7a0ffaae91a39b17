package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a header-bar button sits within its bar. */
@Serializable
@ExcludeGenerated
enum class PLYHeaderButtonAlignment {
    /**
     * SerialName fixes the lowercase serialized strings, so renaming a constant leaves the JSON
     * unchanged.
     */
    @SerialName("trailing") TRAILING,
    @SerialName("leading") LEADING,
    @SerialName("center") CENTER
}
