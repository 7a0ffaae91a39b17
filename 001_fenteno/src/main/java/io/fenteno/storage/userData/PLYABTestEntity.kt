/*
 * Holds one A/B test record and builds or refreshes it from an event's test and variant ids.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import kotlinx.serialization.Serializable

@Serializable
data class PLYABTestEntity(
    val vendorId: String,
    val internalId: String,
    val variantId: String,
    val internalVariantId: String,
    val date: String
) {
    companion object {
        /**
         * Returns a copy that keeps both test ids and sets both variant fields to the event's
         * variant id, or an empty string when it is null, plus currentDate.
         */
        internal fun updateABTest(
            abTest: PLYABTestEntity,
            event: PLYEvent,
            currentDate: String
        ): PLYABTestEntity {
            val variantId: String = event.properties.abTestVariantId ?: ""
            val internalVariantId: String = event.properties.abTestVariantId ?: ""
            return abTest.copy(
                variantId = variantId,
                internalVariantId = internalVariantId,
                date = currentDate
            )
        }

        /**
         * Both test ids take abTestId and both variant fields take abTestVariantId; any null id
         * becomes an empty string.
         */
        internal fun newAbTest(event: PLYEvent, currentDate: String): PLYABTestEntity {
            val vendorId = event.properties.abTestId ?: ""
            val internalId = event.properties.abTestId ?: ""
            val variantId = event.properties.abTestVariantId ?: ""
            val internalVariantId = event.properties.abTestVariantId ?: ""

            return PLYABTestEntity(vendorId, internalId, variantId, internalVariantId, currentDate)
        }
    }
}
