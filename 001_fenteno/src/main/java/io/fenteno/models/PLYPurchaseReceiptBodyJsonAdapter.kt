/*
 * Converts PLYPurchaseReceiptBody to and from a JSON object that has a single "receipt" key, using
 * a child adapter taken from Moshi. fromJson records in bit 0 of a mask whether the key appeared.
 * A present key, even one holding JSON null, leads to the normal constructor, and an absent key
 * leads to a cached constructor that applies the declared default.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PLYPurchaseReceiptBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPurchaseReceiptBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("receipt")

    private val nullablePLYPurchaseReceiptAdapter: JsonAdapter<PLYPurchaseReceipt?> =
        moshi.adapter(PLYPurchaseReceipt::class.java, emptySet(), "receipt")

    /**
     * Cached after the first reflective lookup; volatile so other threads see it, and a race only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PLYPurchaseReceiptBody>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("PLYPurchaseReceiptBody").append(')') }

    override fun fromJson(reader: JsonReader): PLYPurchaseReceiptBody {
        var receipt: PLYPurchaseReceipt? = null
        // Each bit cleared marks a defaulted parameter that was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    // Any key other than "receipt" is skipped with its value.
                    reader.skipValue()
                }
                0 -> {
                    receipt = nullablePLYPurchaseReceiptAdapter.fromJson(reader)
                    mask = mask and (1 shl 0).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffffe is -1 with only bit 0 cleared, the state after "receipt" was read.
        if (mask == 0xfffffffe.toInt()) {
            return PLYPurchaseReceiptBody(
                receipt = receipt
            )
        } else {
            // The receipt is missing: use the synthetic defaults constructor
            val localConstructor =
                constructorRef ?: PLYPurchaseReceiptBody::class.java.getDeclaredConstructor(
                    PLYPurchaseReceipt::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Here mask is still -1, so bit 0 asks for the declared default of receipt; the final
            // null fills the marker parameter.
            return localConstructor.newInstance(
                receipt,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYPurchaseReceiptBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // The key is always written; a null receipt is passed on to the nullable child adapter.
        writer.name("receipt")
        nullablePLYPurchaseReceiptAdapter.toJson(writer, value_.receipt)
        writer.endObject()
    }
}
