/*
 * Reads and writes PLYUserTransferResponse as a JSON object with one optional boolean key
 * "transferred", which may be null. fromJson clears one mask bit when the key appears and then
 * picks either the primary constructor or a defaults constructor. It finds that defaults
 * constructor by reflection once and caches it in constructorRef. toJson always writes the key,
 * null included.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYUserTransferResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYUserTransferResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("transferred")
    /**
     * javaObjectType selects the boxed Boolean, so the adapter can carry JSON null, which a
     * primitive boolean cannot.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "transferred")

    @Volatile
    private var constructorRef: Constructor<PLYUserTransferResponse>? = null

    override fun toString(): String =
        StringBuilder(45).apply {
            // The capacity 45 equals the result's length: a 21-character prefix, a 23-character
            // class name and the closing parenthesis.
            append("GeneratedJsonAdapter(").append("PLYUserTransferResponse").append(')')
        }.toString()

    override fun fromJson(reader: JsonReader): PLYUserTransferResponse {
        var transferred: Boolean? = null
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    transferred = this.nullableBooleanAdapter.fromJson(reader)
                    // Cleared even for a JSON null, so an explicit null is kept instead of the
                    // declared default.
                    mask = mask and 1.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -2 means the key was present, so every parameter value came from the JSON.
        if (mask == -2) {
            return PLYUserTransferResponse(
                transferred = transferred,
            )
        } else {
            // Field was absent: let the defaults constructor fill it in
            val localConstructor: Constructor<PLYUserTransferResponse> =
                this.constructorRef ?: PLYUserTransferResponse::class.java
                    .getDeclaredConstructor(
                        Boolean::class.javaObjectType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            return localConstructor.newInstance(
                transferred,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: PLYUserTransferResponse?,
    ) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("transferred")
        this.nullableBooleanAdapter.toJson(writer, value.transferred)
        writer.endObject()
    }
}
