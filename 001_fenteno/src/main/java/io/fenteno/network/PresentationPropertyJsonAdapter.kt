/*
 * Maps JSON objects to and from PresentationProperty, whose only field is the optional vendor_id
 * string. fromJson tracks in mask0 whether that key was present, then either calls the public
 * constructor or reflects into the Kotlin default-argument constructor so the declared default
 * applies. The reflected constructor is cached in constructorRef for later calls. toJson throws on
 * a null value and otherwise writes vendor_id.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PresentationPropertyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PresentationProperty>() {
    private val options: JsonReader.Options = JsonReader.Options.of("vendor_id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "vendorId")

    /**
     * Capacity 42 is the 21-character prefix, the 20-character class name and 1 for the bracket.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("PresentationProperty").append(')')
    }

    /**
     * Filled on first use and volatile so other threads see the stored reference; a race only
     * repeats an equivalent lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PresentationProperty>? = null

    override fun fromJson(reader: JsonReader): PresentationProperty {
        var vendorId: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equal to 0xFFFFFFFE only when vendor_id was read, since bit 0 is the sole bit that can
        // be cleared.
        if (mask0 == 0xFFFFFFFE.toInt()) {
            return PresentationProperty(
                vendorId
            )
        } else {
            val localConstructor: Constructor<PresentationProperty> =
                this.constructorRef ?: PresentationProperty::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // A still-set bit 0 tells the synthetic constructor to use the default; the trailing
            // null fills the marker slot.
            return localConstructor.newInstance(
                vendorId,
                mask0,
                null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PresentationProperty?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vendor_id")
        nullableStringAdapter.toJson(writer, value_.vendorId)
        writer.endObject()
    }
}
