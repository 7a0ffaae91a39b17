package io.fenteno.models.privacy

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

/**
 * The purposes as a JSON array on one line, e.g. `["analytics","campaigns"]`, for a request header.
 */
internal fun Set<DataProcessingPurpose>.toMinifiedJson(): String =
    Json.encodeToString(SetSerializer(DataProcessingPurposeSerializer), this)
