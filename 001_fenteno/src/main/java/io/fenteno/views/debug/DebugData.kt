/*
 * Groups the SDK version, user and anonymous ids, and a presentation.
 */
package io.fenteno.views.debug

import io.fenteno.ext.PLYPresentation

data class DebugData(
    val sdkVersion: String?,
    val userId: String?,
    val anonymousId: String?,
    val presentation: PLYPresentation?
)
