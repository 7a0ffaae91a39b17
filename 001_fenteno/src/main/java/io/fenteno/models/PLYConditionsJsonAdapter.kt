/*
 * Maps PLYConditions to and from a JSON object that holds one nullable string under "terms". The
 * string adapter is resolved from Moshi once, at construction. fromJson records in mask0 whether
 * "terms" appeared, then picks either the primary constructor or the reflective default-argument
 * one, whose lookup is cached after first use.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYConditionsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYConditions>() {
    private val options: JsonReader.Options

    private val nullableStringAdapter: JsonAdapter<String?>

    @Volatile
    private var constructorRef: Constructor<PLYConditions>? = null

    init {
        val options = JsonReader.Options.of("terms")
        this.options = options
        val emptySet = emptySet<Annotation>()
        val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet,
            "terms")
        this.nullableStringAdapter = nullableStringAdapter
    }

    override fun toString(): String {
        // 35 is 21 + 13 + 1 characters, the exact output length.
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("PLYConditions").append(')') } }

    override fun fromJson(reader: JsonReader): PLYConditions {
        var terms: String? = null

        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Any key other than "terms" yields -1 and is skipped along with its value, so extra
            // fields never make the parse fail.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    terms = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // This matches whenever "terms" was present, even as null. {"terms":null} builds
        // PLYConditions(terms = null) directly, while {} leaves -1 and falls back to the declared
        // default.
        if (mask0 == 0xfffffffe.toInt()) {
            return PLYConditions(terms = terms)
        } else {
            // Absent properties take their defaults through the synthetic constructor.
            val localConstructor: Constructor<PLYConditions> = this.constructorRef ?: PLYConditions::class.java.getDeclaredConstructor(java.lang.String::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(terms,
            mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYConditions?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("terms")
        nullableStringAdapter.toJson(writer, value_.terms)
        writer.endObject()
    }
}
