/*
 * Response model with a nullable subscription list that is null when not supplied.
 */
package io.fenteno.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PLYSubscriptionResponse(
  @Json(name = "subscriptions")
  val subscriptions: List<PLYSubscription>? = null
)
