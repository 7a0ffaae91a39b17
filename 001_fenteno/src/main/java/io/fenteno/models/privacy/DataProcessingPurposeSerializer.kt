/*
 * Encodes every DataProcessingPurpose as a single string and decodes it back, using literals equal
 * to each object's name. Unlike fromName, decoding rejects unknown strings instead of defaulting
 * to Analytics.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DataProcessingPurposeSerializer : KSerializer<DataProcessingPurpose> {
    /**
     * A primitive string kind, so formats such as JSON write a purpose as a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PrivacyFeature", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataProcessingPurpose) {
        // The literals repeat each object's name instead of reading value.name. The exhaustive
        // when forces a branch for any new subclass.
        val serialName = when (value) {
            is DataProcessingPurpose.Analytics -> "analytics"
            is DataProcessingPurpose.IdentifiedAnalytics -> "identified-analytics"
            is DataProcessingPurpose.Campaigns -> "campaigns"
            is DataProcessingPurpose.Personalization -> "personalization"
            is DataProcessingPurpose.ThirdPartyIntegrations -> "third-party-integration"
        }
        encoder.encodeString(serialName)
    }

    override fun deserialize(decoder: Decoder): DataProcessingPurpose {
        val serialName = decoder.decodeString()
        // An unknown or differently cased string, such as "Analytics", throws
        // SerializationException naming that value, so decoding fails.
        return when (serialName) {
            "analytics" -> DataProcessingPurpose.Analytics
            "identified-analytics" -> DataProcessingPurpose.IdentifiedAnalytics
            "campaigns" -> DataProcessingPurpose.Campaigns
            "personalization" -> DataProcessingPurpose.Personalization
            "third-party-integration" -> DataProcessingPurpose.ThirdPartyIntegrations
            else -> throw SerializationException("Unknown PrivacyFeature: $serialName")
        }
    }
}
