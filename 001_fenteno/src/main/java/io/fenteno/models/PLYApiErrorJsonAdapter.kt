/*
 * Converts PLYApiError to and from a JSON object with nullable "code" and "messages" keys, using
 * String and String-array adapters that Moshi supplies once in init. fromJson records in a bit
 * mask which keys appeared. When both appeared it calls the primary constructor; otherwise it
 * calls the default-argument constructor, which is found by reflection and cached in
 * constructorRef. toJson writes both keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYApiErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYApiError>() {
    /**
     * selectName returns 0 for "code" and 1 for "messages", and the when branches in fromJson
     * depend on that order.
     */
    private val options: JsonReader.Options

    private val nullableStringAdapter: JsonAdapter<String?>

    private val nullableArrayOfStringAdapter: JsonAdapter<@JvmSuppressWildcards Array<out String>?>

    /**
     * This is filled on the first partial object; threads that race on that first lookup each
     * fetch the constructor, and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<PLYApiError>? = null

    init {
        val options = JsonReader.Options.of("code", "messages")
        this.options = options
        val emptySet = emptySet<Annotation>()
        val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet,
            "code")
        this.nullableStringAdapter = nullableStringAdapter
        val nullableArrayOfStringAdapter =
            moshi.adapter<Array<out String>?>(Types.arrayOf(String::class.java), emptySet,
                "messages")
        this.nullableArrayOfStringAdapter = nullableArrayOfStringAdapter
    }

    override fun toString(): String {
        // 33 is the exact length: 21 characters for "GeneratedJsonAdapter(", 11 for the type name
        // and 1 for the parenthesis.
        return buildString(33) {
            append("GeneratedJsonAdapter(").append("PLYApiError").append(')') } }

    override fun fromJson(reader: JsonReader): PLYApiError {
        var code: String? = null
        var messages: Array<out String>? = null

        // Every bit starts set; reading "code" clears bit 0 and reading "messages" clears bit 1,
        // so a full read leaves 0xfffffffc. An explicit JSON null still clears its bit, so null is
        // passed instead of the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    messages = nullableArrayOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffffc.toInt()) {
            return PLYApiError(code = code, messages = messages)
        } else {
            // Absent properties take their defaults through the synthetic constructor.
            val localConstructor: Constructor<PLYApiError> = this.constructorRef ?: PLYApiError::class.java.getDeclaredConstructor(java.lang.String::class.java, Array<String>::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments are the properties, then the mask, whose set bits select defaults,
            // then a null marker. For example, 0xfffffffe means "code" was read and messages takes
            // its default.
            return localConstructor.newInstance(code,
            messages, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYApiError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("messages")
        nullableArrayOfStringAdapter.toJson(writer, value_.messages)
        writer.endObject()
    }
}
