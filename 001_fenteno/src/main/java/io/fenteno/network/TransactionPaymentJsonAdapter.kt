/*
 * Reads and writes TransactionPayment as a JSON object with the keys product_identifier and
 * quantity, using Moshi. fromJson walks the object key by key, stores each value and clears one
 * bit in a mask for each key it sees. It then builds the object with the plain constructor when
 * both keys appeared, or else with a reflective default-argument constructor that is cached after
 * its first lookup. toJson writes both keys in a fixed order through the same child adapters.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TransactionPaymentJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TransactionPayment>() {
    /**
     * The index order here matches the when branches in fromJson: 0 is product_identifier and 1 is
     * quantity.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("product_identifier", "quantity")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "productIdentifier")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "quantity")

    /**
     * The constructor is looked up on first need and then reused; volatile makes a value stored by
     * one thread visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<TransactionPayment>? = null

    /**
     * The capacity of 40 is the 21 prefix characters plus the 18 of the type name plus the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("TransactionPayment").append(')')
    }

    override fun fromJson(reader: JsonReader): TransactionPayment {
        var productIdentifier: String? = null
        var quantity: Int? = 0
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    productIdentifier = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even for a JSON null, so an explicit null replaces the
                    // parameter's default.
                    mask = mask and 1.inv()
                }

                1 -> {
                    // A JSON null for quantity fails here instead of producing an Int.
                    quantity = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quantity", "quantity", reader)
                    mask = mask and 2.inv()
                }

                -1 -> {
                    // Unknown keys are skipped along with their values; for a repeated known key
                    // the last value wins.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Force-unwrap quantity for object construction
        return if (mask == 0xfffffffc.toInt()) {
            // Reached when the mask is 0xfffffffc, meaning bits 0 and 1 were both cleared and
            // quantity was read from JSON.
            TransactionPayment(
                productIdentifier = productIdentifier,
                quantity = quantity!!,
            )
        } else {
            val localConstructor: Constructor<TransactionPayment> =
                this.constructorRef ?: TransactionPayment::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // Set mask bits tell the synthetic constructor which parameters take their defaults.
            // With only quantity present the mask is 0xfffffffd, so productIdentifier gets its
            // default. quantity ?: 0 fills the primitive slot when bit 1 is still set.
            localConstructor.newInstance(productIdentifier, quantity ?: 0, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: TransactionPayment?) {
        // Null values must be handled by wrapping this adapter with nullSafe.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("product_identifier")
        this.nullableStringAdapter.toJson(writer, value.productIdentifier)
        writer.name("quantity")
        this.intAdapter.toJson(writer, value.quantity)
        writer.endObject()
    }
}
