/*
 * Converts content-id storage records to and from JSON objects with the keys product_id,
 * content_id and purchase_token. fromJson reads the names in any order and skips unknown ones. It
 * uses a bitmask to track which defaulted properties arrived, then builds the object through the
 * ordinary constructor or through a defaults constructor found by reflection and cached for later
 * calls. toJson writes the three keys in a fixed order and rejects a null value.
 */
package io.fenteno.managers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PLYContentIdManager_ContentIdStorageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYContentIdManager.ContentIdStorage>() {
    /**
     * selectName returns index 0, 1 or 2 in this order, and those indices pick the branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("product_id", "content_id",
        "purchase_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "productId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "contentId")

    @Volatile
    private var constructorRef: Constructor<PLYContentIdManager.ContentIdStorage>? = null

    /**
     * The capacity of 58 is the exact length: a 21-character prefix, a 36-character type name and
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("PLYContentIdManager.ContentIdStorage")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYContentIdManager.ContentIdStorage {
        var productId: String? = null
        var contentId: String? = null
        var purchaseToken: String? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    productId = nullableStringAdapter.fromJson(reader)
                    // Bit 0 is cleared even for a JSON null, so an explicit null replaces the
                    // default.
                    mask0 = mask0 and 1.inv()
                }
                // content_id has no mask bit. A null value throws here, and an absent key throws
                // after the loop.
                1 -> contentId = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("contentId", "content_id", reader)
                2 -> {
                    purchaseToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -6 is -1 with bits 0 and 2 cleared, so both product_id and purchase_token were present.
        // If only product_id arrives, the mask is -2, bit 2 stays set, and the defaults
        // constructor supplies purchaseToken.
        if (mask0 == -6) {
            return PLYContentIdManager.ContentIdStorage(
                productId = productId,
                contentId = contentId ?: throw Util.missingProperty(
                    "contentId", "content_id", reader
                ),
                purchaseToken = purchaseToken
            )
        } else {
            // Some defaulted properties were absent: use the synthetic defaults constructor.
            val localConstructor: Constructor<PLYContentIdManager.ContentIdStorage> =
                this.constructorRef ?: PLYContentIdManager.ContentIdStorage::class.java
                    .getDeclaredConstructor(String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The mask fills the Int parameter and null fills the marker parameter, matching the
            // signature looked up above.
            return localConstructor.newInstance(
                productId,
                contentId ?: throw Util.missingProperty("contentId", "content_id", reader),
                purchaseToken,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PLYContentIdManager.ContentIdStorage?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product_id")
        nullableStringAdapter.toJson(writer, value.productId)
        writer.name("content_id")
        stringAdapter.toJson(writer, value.contentId)
        writer.name("purchase_token")
        nullableStringAdapter.toJson(writer, value.purchaseToken)
        writer.endObject()
    }
}
