/*
 * Reads and writes PLYEventPropertySubscription as a JSON object with the optional string keys
 * plan and product, skipping any other key. fromJson clears one mask bit for each of these keys it
 * sees. If both are present, it calls the constructor directly; otherwise it passes the mask to a
 * reflected defaults constructor that is cached after the first lookup. toJson always writes both
 * keys.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYEventPropertySubscriptionJsonAdapter(moshi: Moshi) :
    JsonAdapter<PLYEventPropertySubscription>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "plan",
        "product",
    )

    /**
     * This one adapter handles both keys, and a JSON null reads as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, setOf(), "plan")

    @Volatile
    private var constructorRef: Constructor<PLYEventPropertySubscription>? = null

    /**
     * The capacity of 50 is the exact length: 21 characters for the prefix, 28 for the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("PLYEventPropertySubscription").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYEventPropertySubscription {
        var plan: String? = null
        var product: String? = null
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    plan = nullableStringAdapter.fromJson(reader)

                    mask = mask and (1.inv())
                }
                1 -> {
                    product = nullableStringAdapter.fromJson(reader)

                    mask = mask and (2.inv())
                }
                else -> {
                } // Unknown name, skip.
            }
        }
        reader.endObject()
        // -4 is -1 with bits 0 and 1 cleared, meaning both keys were read. With only plan present
        // the mask is -2, so the set bit 1 makes the constructor use the default for product.
        if (mask == -4) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return PLYEventPropertySubscription(
                    plan = plan,
                    product = product
                )
        }
        // Missing fields are filled in by the synthetic defaults constructor, looked up once and cached.
        @Suppress("LocalVariableName")
        var localConstructor: Constructor<PLYEventPropertySubscription>? = this@PLYEventPropertySubscriptionJsonAdapter.constructorRef
        if (localConstructor == null) {
            // The parameters are the two String fields, then the int mask, then the marker type,
            // matching the synthetic defaults constructor.
            localConstructor = PLYEventPropertySubscription::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this@PLYEventPropertySubscriptionJsonAdapter.constructorRef = localConstructor
        }
        return localConstructor.newInstance(
            plan,
            product,
            mask,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value_: PLYEventPropertySubscription?) {
        if (value_ == null) {
            // A null value must be handled by a nullSafe() wrapper before it reaches this adapter.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("plan")
        // For a null plan or product, the writer's serializeNulls setting decides whether the pair
        // appears in the output.
        nullableStringAdapter.toJson(writer, value_.plan)
        writer.name("product")
        nullableStringAdapter.toJson(writer, value_.product)
        writer.endObject()
    }
}
