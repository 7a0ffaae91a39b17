/*
 * Converts UserDevice objects to and from JSON objects with snake_case keys. fromJson matches each
 * key against options, reads its value with one of two String adapters, and clears one bit of
 * seenProps per key. That mask then picks either the plain constructor or a defaults constructor
 * found by reflection and cached in constructorRef. Unknown keys are skipped on read, and toJson
 * writes all eight keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class UserDeviceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserDevice>() {
    /**
     * The position of each name here is what selectName returns and what the when branches below
     * match. Position i also maps to bit 1 shl i in seenProps, so the list and the branches must
     * be reordered together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "model",
        "os_version", "locale", "manufacturer", "name", "os_name", "type")

    /**
     * Serves the six optional fields: a JSON null read through it is stored as null and still
     * counts as seen, so that field's default is not applied.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Holds the same String lookup, but fromJson treats null from it for os_name or type as an
     * error and throws unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "osName")

    /**
     * Caches the defaults constructor after its first lookup; concurrent first calls may each look
     * it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<UserDevice>? = null

    /**
     * The capacity 32 is the exact length: 21 for the prefix, 10 for the name and 1 for the
     * parenthesis.
     */
    public override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("UserDevice").append(')')
    }

    public override fun fromJson(reader: JsonReader): UserDevice {
        var id: String? = null
        var model: String? = null
        var osVersion: String? = null
        var locale: String? = null
        var manufacturer: String? = null
        var name: String? = null
        var osName: String? = null
        var type: String? = null
        // All bits start set, so after the loop any bit still set among the low eight marks a key
        // that was absent from the JSON.
        var seenProps = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when(reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unmatched name unread, so it must be skipped before its
                    // value can be.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 1.inv()
                }

                1 -> {
                    model = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 2.inv()
                }

                2 -> {
                    osVersion = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 4.inv()
                }

                3 -> {
                    locale = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 8.inv()
                }

                4 -> {
                    manufacturer = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 16.inv()
                }

                5 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    seenProps = seenProps and 32.inv()
                }

                6 -> {
                    osName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osName",
                            "os_name", reader)
                    seenProps = seenProps and 64.inv()
                }

                7 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                    seenProps = seenProps and 128.inv()
                }

            }
        }
        reader.endObject()
        // -256 is -1 with the low eight bits cleared, meaning all eight keys were present. For
        // example, a body holding only os_name and type clears 64 and 128, which leaves -193, so
        // the else branch runs.
        if (seenProps == -256) {
            @Suppress("UNCHECKED_CAST")
            return UserDevice(
                id = id,
                model = model,
                osVersion = osVersion,
                locale = locale,
                manufacturer = manufacturer,
                name = name,
                osName = osName as kotlin.String,
                type = type as kotlin.String,
            )
        } else {
            // Some properties are missing: use the synthetic constructor that applies defaults
            val constructorRef = this.constructorRef
                ?: UserDevice::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Kotlin's defaults constructor takes the mask as its Int argument and a marker,
            // passed as null, at the end. Each set bit makes it use the declared default for that
            // parameter in place of the null passed here.
            return constructorRef.newInstance(
                id,
                model,
                osVersion,
                locale,
                manufacturer,
                name,
                osName,
                type,
                seenProps,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: UserDevice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every key is handed to the writer even when its value is null; whether such a key then
        // appears depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("model")
        this.nullableStringAdapter.toJson(writer, value_.model)
        writer.name("os_version")
        this.nullableStringAdapter.toJson(writer, value_.osVersion)
        writer.name("locale")
        this.nullableStringAdapter.toJson(writer, value_.locale)
        writer.name("manufacturer")
        this.nullableStringAdapter.toJson(writer, value_.manufacturer)
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value_.name)
        writer.name("os_name")
        this.stringAdapter.toJson(writer, value_.osName)
        writer.name("type")
        this.stringAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
