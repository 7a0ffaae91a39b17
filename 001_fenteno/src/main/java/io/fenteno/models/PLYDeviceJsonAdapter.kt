/*
 * Converts a PLYDevice to and from a JSON object with a required "id" and an optional "name".
 * Absent ids and null ids are both rejected. A mask bit for "name" picks the direct constructor
 * when the name was present, and otherwise the reflective defaults constructor.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class PLYDeviceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYDevice>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name")

    /**
     * Both adapters decode String; the first rejects null for id, while the second allows it for
     * name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<PLYDevice>? = null

    public override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("PLYDevice").append(')')
    }

    public override fun fromJson(reader: JsonReader): PLYDevice {
        var id: String? = null
        var name: String? = null
        // Only bit 1 is ever cleared, because id has no default and is not tracked; bit 0
        // therefore always stays set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        // A JSON null id fails immediately, whereas an absent id is caught only
                        // after the object ends, via missingProperty.
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    // An explicit null name still clears bit 1, so null replaces the default.
                    mask0 = mask0 and (1 shl 1).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffffd equals -1 with only bit 1 cleared, meaning "name" was read; otherwise name's
        // default is supplied reflectively.
        return if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PLYDevice(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYDevice> =
                this.constructorRef ?: PLYDevice::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The id check is repeated here because this branch also needs a non-null id before
            // the constructor call.
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: PLYDevice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // id is always written; name is written through the nullable adapter, so a null name
        // becomes a JSON null or is dropped, depending on the writer.
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
