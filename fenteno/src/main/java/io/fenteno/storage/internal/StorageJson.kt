package io.fenteno.storage.internal

import kotlinx.serialization.json.Json

/**
 * The JSON settings of everything the SDK reads and writes: its storage files and, through
 * `PLYJsonProvider` which builds on it, the backend's answers.
 *
 * - unknown keys are ignored, so newer files and answers still decode;
 * - defaults are encoded, so a file holds every field;
 * - `coerceInputValues`: a null for a non-null field, or an unknown enum value, takes the field's
 *   default instead of failing the whole document (the backend may add enum values);
 * - lenient parsing for quoted numbers and booleans;
 * - `explicitNulls = false`: a missing nullable field decodes as null.
 */
internal object StorageJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }
}
