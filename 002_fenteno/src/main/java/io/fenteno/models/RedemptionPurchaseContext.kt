/*
 * Converts an optional purchase context into a serializable redemption payload with snake_case
 * JSON names. The companion's from copies the scalar fields directly and rebuilds both attribute
 * lists entry by entry, keeping key, type and value.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RedemptionPurchaseContext(
    @SerialName("version")
    val version: Int? = null,
    @SerialName("source")
    val source: String? = null,
    @SerialName("sandbox")
    val sandbox: Boolean? = null,
    @SerialName("replay")
    val replay: Boolean? = null,
    @SerialName("built_in_attributes")
    val builtInAttributes: List<RedemptionContextAttribute>? = null,
    @SerialName("custom_attributes")
    val customAttributes: List<RedemptionContextAttribute>? = null,
) : PLYRedemptionPurchaseContext {
    companion object {
        /**
         * A null context yields null rather than an object with all-null fields.
         */
        internal fun from(context: PLYPurchaseContext?): RedemptionPurchaseContext? {
            return context?.let {
                // The custom_attributes key is filled from attributesToRestore, so changing that
                // source list changes what serializes there.
                RedemptionPurchaseContext(
                    version = it.version,
                    source = it.source,
                    sandbox = it.sandbox,
                    replay = it.replay,
                    builtInAttributes = it.builtInAttributes.toContextAttributes(),
                    customAttributes = it.attributesToRestore.toContextAttributes(),
                )
            }
        }

        // Null and empty lists both map to null
        private fun List<PLYPurchaseContextAttribute>?.toContextAttributes(): List<RedemptionContextAttribute>? {
            // Order and duplicates are kept: two input entries sharing a key give two output
            // entries.
            return this
                ?.takeIf { it.isNotEmpty() }
                ?.map { attribute ->
                    RedemptionContextAttribute(
                        key = attribute.key,
                        type = attribute.type,
                        value = attribute.value,
                    )
                }
        }
    }
}
