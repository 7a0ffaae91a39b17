/*
 * Maps UrlProperty to and from a JSON object with the single key absolute_url. fromJson clears bit
 * 0 of a mask when that key is seen, and the bit decides between the direct constructor and a
 * cached reflective default-argument constructor. toJson writes the key through the nullable
 * string adapter.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UrlPropertyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UrlProperty>() {
    private val options: JsonReader.Options = JsonReader.Options.of("absolute_url")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "absoluteUrl")

    @Volatile
    private var constructorRef: Constructor<UrlProperty>? = null

    /**
     * The capacity is 21 + 11 + 1 = 33 characters, the exact length of the result.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("UrlProperty").append(')')
    }

    override fun fromJson(reader: JsonReader): UrlProperty {
        var absoluteUrl: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    absoluteUrl = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, so that null replaces
                    // the default.
                    mask = mask and 1.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffe means bit 0 was cleared, so absolute_url appeared in the input, possibly as
        // null.
        return if (mask == 0xfffffffe.toInt()) {
            UrlProperty(
                absoluteUrl = absoluteUrl,
            )
        } else {
            val localConstructor: Constructor<UrlProperty> =
                this.constructorRef ?: UrlProperty::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // For an object without absolute_url the mask stays -1, so the constructor applies the
            // parameter's default instead of the null passed here.
            localConstructor.newInstance(absoluteUrl, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: UrlProperty?) {
        // Nullable writes must go through a nullSafe wrapper of this adapter.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("absolute_url")
        this.nullableStringAdapter.toJson(writer, value.absoluteUrl)
        writer.endObject()
    }
}
