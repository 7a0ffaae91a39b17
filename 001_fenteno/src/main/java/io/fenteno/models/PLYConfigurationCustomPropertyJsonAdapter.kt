/*
 * Serializes PLYConfigurationCustomProperty as a JSON object with "key" as a nullable string and
 * "data_type" as a nullable PLYCustomPropertyDataType; both adapters come from the Moshi instance
 * in init. fromJson reads the fields in any order and clears one mask bit per field seen. It uses
 * the primary constructor only when both fields were seen; otherwise it uses a cached reflective
 * default-argument constructor. toJson always emits the two keys in the same order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYConfigurationCustomPropertyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYConfigurationCustomProperty>() {
    private val options: JsonReader.Options

    private val nullableStringAdapter: JsonAdapter<String?>

    private val nullablePLYCustomPropertyDataTypeAdapter: JsonAdapter<PLYCustomPropertyDataType?>

    @Volatile
    private var constructorRef: Constructor<PLYConfigurationCustomProperty>? = null

    init {
        // The JSON key is "data_type" while the property is dataType. The positions here, 0 and 1,
        // are what selectName hands to the when in fromJson.
        val options = JsonReader.Options.of("key", "data_type")
        this.options = options
        val emptySet = emptySet<Annotation>()
        val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet, "key")
        this.nullableStringAdapter = nullableStringAdapter
        // The last argument is the property name that Moshi uses in error messages, not the JSON
        // key.
        val nullablePLYCustomPropertyDataTypeAdapter =
            moshi.adapter<PLYCustomPropertyDataType?>(PLYCustomPropertyDataType::class.java, emptySet,
                "dataType")
        this.nullablePLYCustomPropertyDataTypeAdapter = nullablePLYCustomPropertyDataTypeAdapter
    }

    override fun toString(): String {
        // 52 is 21 + 30 + 1 characters, the exact output length.
        return buildString(52) {
            append("GeneratedJsonAdapter(").append("PLYConfigurationCustomProperty").append(')') } }

    override fun fromJson(reader: JsonReader): PLYConfigurationCustomProperty {
        var key: String? = null
        var dataType: PLYCustomPropertyDataType? = null

        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    key = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    dataType = nullablePLYCustomPropertyDataTypeAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffffc.toInt()) {
            return PLYConfigurationCustomProperty(key = key, dataType = dataType)
        } else {
            // Absent properties take their defaults through the synthetic constructor.
            val localConstructor: Constructor<PLYConfigurationCustomProperty> = this.constructorRef ?: PLYConfigurationCustomProperty::class.java.getDeclaredConstructor(java.lang.String::class.java, io.fenteno.models.PLYCustomPropertyDataType::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // When only "data_type" is present the mask is 0xfffffffe; bit 0 is still set, so key
            // takes its default and the null passed for it is ignored.
            return localConstructor.newInstance(key,
            dataType, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYConfigurationCustomProperty?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        nullableStringAdapter.toJson(writer, value_.key)
        writer.name("data_type")
        nullablePLYCustomPropertyDataTypeAdapter.toJson(writer, value_.dataType)
        writer.endObject()
    }
}
