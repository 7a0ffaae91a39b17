/*
 * Lets the purchase-context interface be serialized by handing both directions to the serializer
 * generated for RedemptionPurchaseContext. Encoding accepts only that class, and decoding always
 * returns it.
 */
package io.fenteno.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes and reads a [PLYRedemptionPurchaseContext] as its one implementation,
 * [RedemptionPurchaseContext].
 */
internal object RedemptionPurchaseContextSerializer : KSerializer<PLYRedemptionPurchaseContext> {
    /**
     * Reusing the concrete class's descriptor gives the interface exactly the same wire shape as
     * RedemptionPurchaseContext.
     */
    override val descriptor: SerialDescriptor = RedemptionPurchaseContext.serializer().descriptor

    override fun serialize(encoder: Encoder, value: PLYRedemptionPurchaseContext) {
        // Any other implementation stops here with a SerializationException that names its class,
        // before anything is written.
        val context = value as? RedemptionPurchaseContext
            ?: throw SerializationException("Unknown purchase context: ${value::class.simpleName}")
        encoder.encodeSerializableValue(RedemptionPurchaseContext.serializer(), context)
    }

    override fun deserialize(decoder: Decoder): PLYRedemptionPurchaseContext =
        decoder.decodeSerializableValue(RedemptionPurchaseContext.serializer())
}
