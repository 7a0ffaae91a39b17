/*
 * Converts ProductCatalog to and from a JSON object with the keys product_id and raw_price, both
 * read as nullable strings through one shared delegate adapter. fromJson tracks which keys
 * appeared in mask0. If both appeared it calls the constructor directly. If either is missing it
 * calls the default-argument constructor, found by reflection and cached, so the missing property
 * gets its declared default and not null.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProductCatalogJsonAdapter(moshi: Moshi) : JsonAdapter<ProductCatalog>() {
    /**
     * The index of each name here is the branch number in fromJson, so product_id is 0 and
     * raw_price is 1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "product_id", "raw_price",
        )
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "productId")

    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<ProductCatalog>? = null

    override fun toString(): String =
        buildString(36) { append("GeneratedJsonAdapter(").append("ProductCatalog").append(')') }

    override fun fromJson(reader: JsonReader): ProductCatalog {
        var productId: String? = null
        var rawPrice: String? = null
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    productId = nullableStringAdapter.fromJson(reader)
                    // Bit 0 stands for productId and bit 1 for rawPrice. A JSON null still clears
                    // the bit, so an explicit null overrides the default.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    rawPrice = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    // An unknown key and its whole value are discarded, so extra fields don't
                    // cause an error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 and 1 cleared is 0xfffffffc, meaning both keys were present.
        if (mask0 == 0xfffffffc.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return ProductCatalog(
                productId = productId,
                rawPrice = rawPrice,
            )
        } else {
            // The lookup asks for two Strings, an Int mask and the marker, matching Kotlin's
            // default-argument constructor for this two-parameter class.
            val localConstructor: java.lang.reflect.Constructor<ProductCatalog> =
                this.constructorRef ?: ProductCatalog::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // Bits still set in mask0 select defaults. For example, with only product_id present
            // mask0 is 0xfffffffe, so rawPrice takes its default.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                productId,
                rawPrice,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ProductCatalog?,
    ) {
        // A null ProductCatalog throws here; callers needing null output must wrap the adapter
        // with nullSafe().
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("product_id")
        nullableStringAdapter.toJson(writer, value_.productId)
        writer.name("raw_price")
        nullableStringAdapter.toJson(writer, value_.rawPrice)
        writer.endObject()
    }
}
