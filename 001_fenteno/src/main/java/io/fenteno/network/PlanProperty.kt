/*
 * Carries the plan's vendor identifier, serialized under the key vendor_id, as part of
 * EventProperties.
 */
package io.fenteno.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PlanProperty(
    @Json(name = "vendor_id") val vendorId: String? = null
)
