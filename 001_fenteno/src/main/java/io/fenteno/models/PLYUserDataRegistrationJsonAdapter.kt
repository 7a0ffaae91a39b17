/*
 * Converts between the JSON object {"user": ...} and PLYUserDataRegistration, binding the key
 * "user" to the userData property through the UserData adapter taken from the Moshi instance.
 * Reading fails when that key is absent or holds null, and writing always emits the key.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PLYUserDataRegistrationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYUserDataRegistration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user")
    private val userDataAdapter: JsonAdapter<UserData> =
        moshi.adapter(UserData::class.java, emptySet(), "userData")

    /**
     * The capacity 45 is exactly the result's length: a 21-character prefix, a 23-character class
     * name and the closing parenthesis.
     */
    override fun toString(): String =
        StringBuilder(45).apply {
            append("GeneratedJsonAdapter(").append("PLYUserDataRegistration").append(')')
        }.toString()

    override fun fromJson(reader: JsonReader): PLYUserDataRegistration {
        var userData: UserData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns an index into options, so 0 means "user" and -1 means any other
            // key, whose name and value are skipped.
            when (reader.selectName(options)) {
                0 -> {
                    userData =
                        userDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "userData",
                            "user",
                            reader,
                        )
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // userData can still be null here only when no "user" key was seen, which is reported as a
        // missing property instead of an unexpected null.
        return PLYUserDataRegistration(
            userData = userData ?: throw Util.missingProperty("userData", "user", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: PLYUserDataRegistration?,
    ) {
        // A null value fails before anything is written, so the writer is never left with a
        // half-open object.
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("user")
        userDataAdapter.toJson(writer, value.userData)
        writer.endObject()
    }
}
