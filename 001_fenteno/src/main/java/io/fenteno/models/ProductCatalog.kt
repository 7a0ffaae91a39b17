/*
 * Pairs a product id with its price kept as raw text, both null when their JSON keys are absent.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductCatalog(
    @SerialName("product_id")
    val productId: String? = null,
    @SerialName("raw_price")
    val rawPrice: String? = null
) {
    companion object
}
