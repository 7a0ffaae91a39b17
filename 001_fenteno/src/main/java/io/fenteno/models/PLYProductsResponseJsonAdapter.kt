/*
 * Converts PLYProductsResponse to and from a JSON object with a single "products" key. While
 * reading, a bit mask records whether the key appeared, and that choice decides between the plain
 * constructor and the defaults constructor. Writing emits the key for every non-null response.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYProductsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYProductsResponse>() {

    /**
     * selectName returns index 0 for "products" and -1 for any other name.
     */
    private val options = JsonReader.Options.of("products")

    private val nullableListOfPLYProductAdapter = moshi.adapter<List<PLYProduct>?>(
        Types.newParameterizedType(
            List::class.java,
            PLYProduct::class.java
        ), emptySet(),
        "products"
    )

    /**
     * The defaults constructor is looked up once and cached. Volatile makes the stored reference
     * visible across threads, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PLYProductsResponse>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PLYProductsResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYProductsResponse {
        var products: List<PLYProduct>? = null
        // A set bit 0 means "products" was absent and its default must apply; -1 starts with every
        // bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // products
                    products = nullableListOfPLYProductAdapter.fromJson(reader)
                    // Clears bit 0, so mask0 goes from -1 to -2 even when the JSON value is null.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value is skipped together with its name, so nested objects under unknown
                    // keys are consumed whole.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // With {"products": null}, mask0 becomes -2, so products stays null. With {}, mask0 stays
        // -1 and the else path runs, where the defaults constructor supplies an empty list.
        return if (mask0 == 0xFFFFFFFE.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PLYProductsResponse(
                products = products
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PLYProductsResponse> = this.constructorRef ?:
            PLYProductsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The mask tells the constructor which parameters take their defaults; the marker
            // argument is passed as null.
            localConstructor.newInstance(
                products,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYProductsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("products")
        // A null list is passed to the list adapter as it is, not replaced by an empty one.
        nullableListOfPLYProductAdapter.toJson(writer, value_.products)
        writer.endObject()
    }
}
