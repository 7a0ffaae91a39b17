package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of `sdk_logs`: the recorded log lines, as one text.
 */
@Serializable
internal data class PLYLogsBody(
    @SerialName("logs")
    val logs: String
)
