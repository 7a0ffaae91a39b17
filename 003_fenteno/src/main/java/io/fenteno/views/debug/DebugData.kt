package io.fenteno.views.debug

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Data passed to the debug panel so it can display relevant information.
 */
data class DebugData(
    val sdkVersion: String?,
    val userId: String?,
    val anonymousId: String?,
    val presentation: PLYPresentationBase.Loaded?,
)
