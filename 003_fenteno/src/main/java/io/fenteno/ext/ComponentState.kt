/*
 * Names component states with string values; only normal differs, mapping to "default".
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

@ExcludeGenerated
enum class ComponentState(val value: String) {
    normal("default"),
    selected("selected"),
    highlighted("highlighted"),
    loading("loading"),
    focused("focused")
}
