package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated

/**
 * Constants naming app technologies: native plus several cross-platform frameworks.
 */
@ExcludeGenerated
enum class PLYAppTechnology {
    NATIVE, FLUTTER, REACT_NATIVE, CORDOVA, UNITY
}
