/*
 * Reads and writes PaywallCustomAttributes as a JSON object holding one key, "custom_attributes",
 * whose contents go through a Moshi adapter for Map<String, Any>. fromJson walks the object, skips
 * unknown keys, and fails if the key is absent or null. toJson writes that single key from a
 * non-null value.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class PLYPaywallRepository_PaywallCustomAttributesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPaywallRepository.PaywallCustomAttributes>() {
    private val options: JsonReader.Options = JsonReader.Options.of("custom_attributes")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "customAttributes")

    public override fun toString(): String = buildString(66) {
            append("GeneratedJsonAdapter(").append("PLYPaywallRepository.PaywallCustomAttributes").append(')') }

    public override fun fromJson(reader: JsonReader): PLYPaywallRepository.PaywallCustomAttributes {
        var customAttributes: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
              // A JSON null here throws at once rather than leaving the field unset; if the key
              // appears twice, the later value replaces the earlier one.
              0 -> customAttributes = mapOfStringAnyAdapter.fromJson(reader) ?: throw
                  Util.unexpectedNull("customAttributes", "custom_attributes", reader)
              -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
              }
          }
        }
        reader.endObject()
        // The missing-key check runs only after endObject, so an object without
        // "custom_attributes" is fully consumed before missingProperty is thrown.
        return PLYPaywallRepository.PaywallCustomAttributes(
            customAttributes = customAttributes ?: throw Util.missingProperty("customAttributes",
                "custom_attributes", reader),
        )
    }

    public override fun toJson(writer: JsonWriter, `value`: PLYPaywallRepository.PaywallCustomAttributes?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("custom_attributes")
        mapOfStringAnyAdapter.toJson(writer, value.customAttributes)
        writer.endObject()
    }
}
