/*
 * Converts between JSON objects and PLYReceipt using Moshi. fromJson walks the object's keys,
 * reads each known key through a per-type delegate adapter, skips unknown keys and then builds the
 * receipt; toJson writes the three keys back in a fixed order. While reading, a bit mask tracks
 * which of the two nullable keys appeared. When both did, the primary constructor is used;
 * otherwise Kotlin's synthetic defaults constructor is found by reflection, cached in
 * constructorRef and called. The "id" key must be present and non-null.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.PLYReceiptStatus
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [PLYReceipt], mapping JSON payload keys to
 * constructor parameters:
 * - "id" → [PLYReceipt.id]
 * - "validation_status" → [PLYReceipt.validationStatus]
 * - "error_message" → [PLYReceipt.errorMessage]
 */
class PLYReceiptJsonAdapter(moshi: Moshi) : JsonAdapter<PLYReceipt>() {

    /**
     * Key order fixes the indexes selectName returns: 0 for id, 1 for validation_status, 2 for
     * error_message, and -1 for any key not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "validation_status",
        "error_message",
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullablePLYReceiptStatusAdapter: JsonAdapter<PLYReceiptStatus?> =
        moshi.adapter(PLYReceiptStatus::class.java, emptySet(), "validationStatus")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "errorMessage")

    @Volatile
    private var constructorRef: Constructor<PLYReceipt>? = null

    /**
     * Capacity 32 is the exact length of GeneratedJsonAdapter(PLYReceipt).
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("PLYReceipt").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYReceipt {
        var id: String? = null
        var validationStatus: PLYReceiptStatus? = null
        var errorMessage: String? = null
        // Each cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                // A JSON null for id throws here instead of being stored, so id can still be null
                // after the loop only when the key was absent.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> {
                    validationStatus = nullablePLYReceiptStatusAdapter.fromJson(reader)
                    // Clearing bit 1 records that validation_status was given, even as JSON null,
                    // so its default is not applied.
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    errorMessage = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // -7 is 0xfffffff9, with bits 1 and 2 cleared, so both optional keys appeared and no
        // default is needed.
        if (mask == -7) {
            return PLYReceipt(
                id ?: throw Util.missingProperty("id", "id", reader),
                validationStatus,
                errorMessage,
            )
        }
        val localConstructorRef = constructorRef ?: PLYReceipt::class.java.getDeclaredConstructor(
            String::class.java,
            PLYReceiptStatus::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Set bits in mask tell the synthetic constructor which parameters take their declared
        // defaults, and the trailing null fills the DefaultConstructorMarker slot. For example, if
        // only id and error_message are given, mask is 0xfffffffb; bit 1 is still set, so
        // validationStatus takes its default.
        return localConstructorRef.newInstance(
            /* id = */ if (id != null) id else throw Util.missingProperty("id", "id", reader),
            /* validationStatus = */ validationStatus,
            /* errorMessage = */ errorMessage,
            /* mask = */ mask,
            null,
        )
    }

    /**
     * A null receipt throws instead of being written as JSON null. Whether null field values
     * appear in the output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: PLYReceipt?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("validation_status")
        nullablePLYReceiptStatusAdapter.toJson(writer, value.validationStatus)
        writer.name("error_message")
        nullableStringAdapter.toJson(writer, value.errorMessage)
        writer.endObject()
    }
}
