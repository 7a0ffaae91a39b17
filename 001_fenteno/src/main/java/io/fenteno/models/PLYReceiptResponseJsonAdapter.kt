/*
 * Reads and writes the JSON object that wraps a single PLYReceipt under the key "receipt", and
 * hands the nested object to Moshi's adapter for PLYReceipt. On read, bit 0 of mask0 records
 * whether the key appeared. If it did, the plain constructor is called. If not, the defaults
 * constructor is looked up by reflection once, cached, and left to supply the default for receipt.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [PLYReceiptResponse], mapping the JSON payload key
 * ("receipt") to the wrapped [PLYReceipt] DTO.
 */
internal class PLYReceiptResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PLYReceiptResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("receipt")

    private val nullablePLYReceiptAdapter: JsonAdapter<PLYReceipt?> =
        moshi.adapter(PLYReceipt::class.java, emptySet(), "receipt")

    @Volatile
    private var constructorRef: Constructor<PLYReceiptResponse>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("PLYReceiptResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYReceiptResponse {
        var receipt: PLYReceipt? = null
        // Each cleared bit marks a defaulted parameter that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    receipt = nullablePLYReceiptAdapter.fromJson(reader)
                    // A present key clears bit 0 even when its value is JSON null, so an explicit
                    // null overrides the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // -2 is -1 with only bit 0 cleared, which means the receipt key was read.
        if (mask0 == -2) {
            return PLYReceiptResponse(receipt = receipt)
        }
        val localConstructor = constructorRef ?: PLYReceiptResponse::class.java
            .getDeclaredConstructor(
                PLYReceipt::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            .also { constructorRef = it }
        // This line is reached only when receipt was absent, so mask0 is still -1 and receipt
        // takes its declared default.
        return localConstructor.newInstance(receipt, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: PLYReceiptResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("receipt")
        nullablePLYReceiptAdapter.toJson(writer, value.receipt)
        writer.endObject()
    }
}
