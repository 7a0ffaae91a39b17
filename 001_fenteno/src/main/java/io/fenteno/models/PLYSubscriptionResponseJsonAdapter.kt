/*
 * Reads and writes PLYSubscriptionResponse as a JSON object with one "subscriptions" key. fromJson
 * records in a bit mask whether the key was present and then builds the object through either the
 * direct constructor or the defaults constructor. Because the default here is null, a missing key
 * and an explicit null both end up as a null list.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYSubscriptionResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYSubscriptionResponse>() {

    /**
     * "subscriptions" is matched as index 0; unmatched names yield -1.
     */
    private val options = JsonReader.Options.of("subscriptions")

    private val nullableListOfPLYSubscriptionAdapter = moshi.adapter<List<PLYSubscription>?>(
        Types.newParameterizedType(
            List::class.java,
            PLYSubscription::class.java
        ), emptySet(),
        "subscriptions"
    )

    /**
     * Caches the reflective constructor after its first lookup. Volatile publishes it to other
     * threads, and concurrent lookups just find the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PLYSubscriptionResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("PLYSubscriptionResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYSubscriptionResponse {
        var subscriptions: List<PLYSubscription>? = null
        // Bit 0 stays set until "subscriptions" is read; -1 means no key has been seen.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // subscriptions
                    subscriptions = nullableListOfPLYSubscriptionAdapter.fromJson(reader)
                    // Clearing bit 0 turns -1 into -2, whether the value was a list or null.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys and their whole values are discarded so parsing can continue.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // {"subscriptions": []} gives -2 and an empty list. {} keeps -1, and the reflective path
        // applies the null default.
        return if (mask0 == 0xFFFFFFFE.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PLYSubscriptionResponse(
                subscriptions = subscriptions
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PLYSubscriptionResponse> = this.constructorRef ?:
            PLYSubscriptionResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Receives the parsed list, the mask selecting which parameters to default, and null
            // for the marker argument.
            localConstructor.newInstance(
                subscriptions,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYSubscriptionResponse?) {
        // A null response cannot be written here; nullSafe() must wrap the adapter for that.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subscriptions")
        // A null list is delegated unchanged to the list adapter.
        nullableListOfPLYSubscriptionAdapter.toJson(writer, value_.subscriptions)
        writer.endObject()
    }
}
