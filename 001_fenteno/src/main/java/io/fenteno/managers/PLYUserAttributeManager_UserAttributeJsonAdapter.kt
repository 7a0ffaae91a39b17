/*
 * Converts user attribute records to and from JSON objects with the required keys key, value and
 * type. fromJson reads the fields in any order and skips unknown names. A null value for a known
 * key, or a missing key, raises a Moshi exception that names the property. toJson writes the keys
 * in a fixed order.
 */
package io.fenteno.managers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PLYUserAttributeManager_UserAttributeJsonAdapter(
        moshi: Moshi
) : JsonAdapter<PLYUserAttributeManager.UserAttribute>() {

    private val options: JsonReader.Options = JsonReader.Options.of("key", "value", "type")

    /**
     * Serves both the key and the type fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

    /**
     * Decodes any JSON value into Moshi's generic types, such as maps, lists, strings, booleans
     * and doubles for numbers. It encodes by the value's runtime type.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "value")

    override fun toString(): String = buildString(59) {
        append("GeneratedJsonAdapter(").append("PLYUserAttributeManager.UserAttribute").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYUserAttributeManager.UserAttribute {
        var key: String? = null
        var value: Any? = null
        var type: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key repeats, the later occurrence overwrites the earlier one.
                0 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",reader)
                1 -> value = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",reader)
                2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in the order key, value, type, so only the first missing one is
        // reported.
        return PLYUserAttributeManager.UserAttribute(
                key ?: throw Util.missingProperty("key", "key", reader),
                value ?: throw Util.missingProperty("value__", "value", reader),
                type ?: throw Util.missingProperty("type", "type", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PLYUserAttributeManager.UserAttribute?) {
        // A null top-level value is rejected instead of being written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.name("value")
        anyAdapter.toJson(writer, value.value)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.endObject()
    }
}
