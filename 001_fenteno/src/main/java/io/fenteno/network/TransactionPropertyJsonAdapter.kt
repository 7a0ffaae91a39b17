/*
 * Converts TransactionProperty to and from a JSON object that holds
 * original_transaction_identifier and a nested payment object. When reading, it hands the payment
 * value to the adapter Moshi supplies for TransactionPayment. It tracks which keys were present in
 * a bitmask, and that mask chooses between the direct constructor and a default-argument
 * constructor that is found by reflection and cached after first use. When writing, it emits both
 * keys in order and nests the payment through the same child adapter.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TransactionPropertyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TransactionProperty>() {
    /**
     * Positions 0 and 1 are the values selectName returns to the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("original_transaction_identifier", "payment")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "originalTransactionIdentifier")

    private val nullableTransactionPaymentAdapter: JsonAdapter<TransactionPayment?> =
        moshi.adapter(TransactionPayment::class.java, emptySet(), "payment")

    @Volatile
    private var constructorRef: Constructor<TransactionProperty>? = null

    /**
     * 21 prefix characters, 19 for the name and one parenthesis give the capacity of 41.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("TransactionProperty").append(')')
    }

    override fun fromJson(reader: JsonReader): TransactionProperty {
        var originalTransactionIdentifier: String? = null
        var payment: TransactionPayment? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    originalTransactionIdentifier = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                1 -> {
                    // The bit is cleared even when payment is JSON null, so an explicit null
                    // overrides the default.
                    payment = this.nullableTransactionPaymentAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }

                -1 -> {
                    // Keys outside options are skipped together with their whole values, including
                    // nested objects.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both bits cleared means every parameter came from JSON, so no defaults are needed.
        return if (mask == 0xfffffffc.toInt()) {
            TransactionProperty(
                originalTransactionIdentifier = originalTransactionIdentifier,
                payment = payment,
            )
        } else {
            // The signature is the two properties, one int mask and the marker Kotlin appends to
            // default-argument constructors. For example, with only payment present the mask is
            // 0xfffffffe and originalTransactionIdentifier takes its default.
            val localConstructor: Constructor<TransactionProperty> =
                this.constructorRef ?: TransactionProperty::class.java.getDeclaredConstructor(String::class.java, TransactionPayment::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            localConstructor.newInstance(originalTransactionIdentifier, payment, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: TransactionProperty?) {
        // Callers that may pass null must wrap this adapter with nullSafe.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("original_transaction_identifier")
        this.nullableStringAdapter.toJson(writer, value.originalTransactionIdentifier)
        writer.name("payment")
        this.nullableTransactionPaymentAdapter.toJson(writer, value.payment)
        writer.endObject()
    }
}
