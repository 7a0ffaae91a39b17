/*
 * Reads and writes PLYUserResponse as a JSON object with one optional key "user", whose value goes
 * through the PLYUser adapter from Moshi and may be null. fromJson tracks in a one-bit mask
 * whether the key appeared. If it did, fromJson calls the primary constructor; otherwise it uses a
 * reflected defaults constructor cached in constructorRef. toJson always writes the key, null
 * included.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYUserResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYUserResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user")
    private val nullablePLYUserAdapter: JsonAdapter<PLYUser?> =
        moshi.adapter(PLYUser::class.java, emptySet(), "user")

    @Volatile
    private var constructorRef: Constructor<PLYUserResponse>? = null

    override fun toString(): String =
        StringBuilder(37).apply {
            append("GeneratedJsonAdapter(").append("PLYUserResponse").append(')')
        }.toString()

    override fun fromJson(reader: JsonReader): PLYUserResponse {
        var user: PLYUser? = null
        // Bit value 1 stands for user, and while it stays set the defaults constructor uses the
        // declared default.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    user = this.nullablePLYUserAdapter.fromJson(reader)
                    // Cleared even for a JSON null, so "user": null yields null and not the
                    // default.
                    mask = mask and 1.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -2 is -1 with bit 1 cleared, meaning the key was present; an object without "user" keeps
        // the mask at -1.
        if (mask == -2) {
            return PLYUserResponse(
                user = user,
            )
        } else {
            // Field was absent: let the defaults constructor fill it in
            val localConstructor: Constructor<PLYUserResponse> =
                this.constructorRef ?: PLYUserResponse::class.java
                    .getDeclaredConstructor(
                        PLYUser::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            // Passing mask -1 asks for user's declared default; the null fills the constructor's
            // marker parameter.
            return localConstructor.newInstance(
                user,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: PLYUserResponse?,
    ) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("user")
        this.nullablePLYUserAdapter.toJson(writer, value.user)
        writer.endObject()
    }
}
