/*
 * Moshi-mapped payment entry; quantity falls back to 1 when the JSON omits it.
 */
package io.fenteno.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class TransactionPayment(
    @Json(name = "product_identifier") val productIdentifier: String? = null,
    @Json(name = "quantity") val quantity: Int = 1
)
