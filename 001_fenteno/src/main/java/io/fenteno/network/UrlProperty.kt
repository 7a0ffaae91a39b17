/*
 * Holds an optional absolute_url string, mapped to JSON by a generated Moshi adapter.
 */
package io.fenteno.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class UrlProperty(
    @Json(name = "absolute_url")
    val absoluteUrl: String? = null,
)
