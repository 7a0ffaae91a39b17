/*
 * Converts between JSON objects and PlanProperty with Moshi, reading and writing a single
 * vendor_id key through a nullable String adapter. fromJson walks the object once and records in a
 * bit mask whether vendor_id was seen. It then calls either the plain one-argument constructor or
 * a cached Kotlin default-argument constructor. toJson writes the same key back.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlanPropertyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PlanProperty>() {
    /**
     * Index 0 from selectName means vendor_id; any other name yields -1 and is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("vendor_id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "vendorId")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("PlanProperty").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<PlanProperty>? = null

    override fun fromJson(reader: JsonReader): PlanProperty {
        var vendorId: String? = null
        // All bits set means every parameter is still unset; clearing bit 0 marks vendor_id as
        // read, even when its JSON value is null.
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
        // 0xFFFFFFFE is -1 with only bit 0 cleared, so vendor_id appeared and no default is
        // needed.
        if (mask0 == 0xFFFFFFFE.toInt()) {
            return PlanProperty(
                vendorId
            )
        } else {
            val localConstructor: Constructor<PlanProperty> =
                this.constructorRef ?: PlanProperty::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            return localConstructor.newInstance(
                vendorId,
                mask0,
                null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PlanProperty?,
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
