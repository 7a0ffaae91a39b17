/*
 * Reads and writes PLYUser as a JSON object with keys id, token, uuid and devices. A String
 * adapter handles the required id, one nullable String adapter serves both token and uuid, and a
 * list adapter handles devices. While reading, fromJson records in a bit mask which optional keys
 * appeared. If all three appeared, it calls the primary constructor; otherwise it passes the mask
 * to a defaults constructor, which it finds by reflection and caches in constructorRef. toJson
 * writes all four keys in a fixed order, nulls included.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYUserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYUser>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "token", "uuid", "devices")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "token")
    private val nullableListOfPLYDeviceAdapter: JsonAdapter<List<PLYDevice>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, PLYDevice::class.java),
            emptySet(),
            "devices",
        )

    /**
     * Volatile so that a constructor stored by one thread is visible to others; threads racing on
     * the first lookup each store an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PLYUser>? = null

    override fun toString(): String =
        StringBuilder(29).apply {
            append("GeneratedJsonAdapter(").append("PLYUser").append(')')
        }.toString()

    override fun fromJson(reader: JsonReader): PLYUser {
        var id: String? = null
        var token: String? = null
        var uuid: String? = null
        var devices: List<PLYDevice>? = null
        // Starts with every bit set, and a set bit makes the defaults constructor use the declared
        // default for that parameter; bit values 2, 4 and 8 stand for token, uuid and devices, and
        // bit 1 is never cleared.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null for id fails at once, while an absent id fails only after the whole
                // object has been read.
                0 ->
                    id =
                        this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "id",
                            "id",
                            reader,
                        )

                1 -> {
                    token = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value was JSON null, so an explicit null
                    // replaces the default instead of falling back to it.
                    mask = mask and 2.inv()
                }

                2 -> {
                    uuid = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }

                3 -> {
                    devices = this.nullableListOfPLYDeviceAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 2, 4 and 8 cleared is -15, reached only when all three optional keys were
        // present; with only token present the mask is -3, so uuid and devices take their
        // defaults.
        if (mask == -15) {
            return PLYUser(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                token = token,
                uuid = uuid,
                devices = devices,
            )
        } else {
            // Some optional fields were absent: let the defaults constructor fill them in
            val localConstructor: Constructor<PLYUser> =
                this.constructorRef ?: PLYUser::class.java
                    .getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        List::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also {
                        this.constructorRef = it
                    }
            // The trailing null fills the marker parameter that the synthetic constructor's
            // signature requires.
            return localConstructor.newInstance(
                id
                    ?: throw Util.missingProperty("id", "id", reader),
                token,
                uuid,
                devices,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: PLYUser?,
    ) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.",
            )
        }

        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value.id)
        writer.name("token")
        this.nullableStringAdapter.toJson(writer, value.token)
        writer.name("uuid")
        this.nullableStringAdapter.toJson(writer, value.uuid)
        writer.name("devices")
        this.nullableListOfPLYDeviceAdapter.toJson(writer, value.devices)
        writer.endObject()
    }
}
