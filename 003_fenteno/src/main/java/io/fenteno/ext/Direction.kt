/*
 * Two layout axes, vertical and horizontal, carrying no extra value.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class Direction {
    vertical,
    horizontal
}
