/*
 * Converts a Font to and from a JSON object with three optional keys, size, weight and name, each
 * read through a nullable adapter. Reading clears one mask bit per key seen and calls the plain
 * constructor only when all three appeared. Otherwise it uses a reflectively found constructor
 * that applies defaults for the set bits, cached after first use. Writing emits all three keys.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FontJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Font>() {
    private val options: Options = Options.of("size", "weight", "name")

    private val nullableFloatAdapter: JsonAdapter<Float?> =
        moshi.adapter(Float::class.javaObjectType, emptySet(), "size")

    /**
     * Shared by weight and name.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "weight")

    /**
     * Cached after the first read that lacks a key; concurrent first reads may each store the same
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<Font>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Font)"

    override fun fromJson(reader: JsonReader): Font {
        var size: Float? = null
        var weight: String? = null
        var name: String? = null
        // Each cleared bit marks a constructor parameter that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    size = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    weight = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        // -8 means bits 0x1, 0x2 and 0x4 are all cleared. Example: JSON with only size gives mask0
        // -2, so weight and name take their default values through the constructor below.
        if (mask0 == -8) {
            return Font(
                size = size,
                weight = weight,
                name = name
            )
        }
        // Missing parameters fall back to their defaults through the synthetic constructor
        val localConstructor: Constructor<Font> = this.constructorRef
            ?: Font::class.java.getDeclaredConstructor(Float::class.javaObjectType, String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // An explicit JSON null still clears its bit, so it is passed through as null rather than
        // replaced by a default.
        return localConstructor.newInstance(size, weight, name, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: Font?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("size")
        nullableFloatAdapter.toJson(writer, value_.size)
        writer.name("weight")
        nullableStringAdapter.toJson(writer, value_.weight)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
