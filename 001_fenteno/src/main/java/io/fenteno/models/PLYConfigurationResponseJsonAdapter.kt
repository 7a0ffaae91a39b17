/*
 * Converts a PLYConfigurationResponse to and from a JSON object with "config" and "products" keys.
 * Decoding of the nested values is delegated to adapters obtained from Moshi. A two-bit mask
 * records which keys appeared, and it decides between the direct constructor and the reflective
 * defaults constructor.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class PLYConfigurationResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYConfigurationResponse>() {
    /**
     * Index 0 is "config" and index 1 is "products", matching the when branches and the mask bits
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("config", "products")

    private val nullablePLYConfigurationAdapter: JsonAdapter<PLYConfiguration?> =
        moshi.adapter(PLYConfiguration::class.java, emptySet(), "configuration")

    private val nullableListOfPLYProductAdapter: JsonAdapter<List<PLYProduct>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PLYProduct::class.java),
            emptySet(), "products")

    @Volatile
    private var constructorRef: Constructor<PLYConfigurationResponse>? = null

    public override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("PLYConfigurationResponse").append(')')
    }

    public override fun fromJson(reader: JsonReader): PLYConfigurationResponse {
        var configuration: PLYConfiguration? = null
        var products: List<PLYProduct>? = null
        // Bit 0 tracks "config" and bit 1 tracks "products"; both start set, so an absent key
        // keeps its constructor default.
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
                    // A JSON null here yields null and still clears bit 0, so an explicit null
                    // overrides the default.
                    configuration = nullablePLYConfigurationAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    products = nullableListOfPLYProductAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc has only bits 0 and 1 clear, so this branch runs only when both keys were
        // read. An object holding only "products" leaves mask0 at 0xfffffffd and goes reflective.
        return if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PLYConfigurationResponse(
                configuration = configuration,
                products = products
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYConfigurationResponse> =
                this.constructorRef ?: PLYConfigurationResponse::class.java.getDeclaredConstructor(
                    PLYConfiguration::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Set bits in mask0 make the synthetic constructor substitute the declared defaults;
            // the final null occupies the marker parameter.
            localConstructor.newInstance(
                configuration,
                products,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: PLYConfigurationResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The JSON key "config" maps to the configuration property, so the names differ between
        // JSON and Kotlin.
        writer.name("config")
        nullablePLYConfigurationAdapter.toJson(writer, value_.configuration)
        writer.name("products")
        nullableListOfPLYProductAdapter.toJson(writer, value_.products)
        writer.endObject()
    }
}
