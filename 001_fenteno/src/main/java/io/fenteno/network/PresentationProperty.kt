/*
 * Moshi-mapped record with an optional vendor_id, null when missing.
 */
package io.fenteno.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PresentationProperty(
    @Json(name = "vendor_id") val vendorId: String? = null
)
