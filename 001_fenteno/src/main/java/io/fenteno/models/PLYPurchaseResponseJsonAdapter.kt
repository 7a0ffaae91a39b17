/*
 * Converts a purchase response, made of an active-subscriptions list and a non-consumables list,
 * to and from JSON using list adapters that Moshi builds for each element type. fromJson tracks in
 * a bit mask which of the two keys were present. It uses the plain constructor when both were, and
 * otherwise the cached, reflectively found defaults constructor. toJson writes both keys back.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYPurchaseResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPurchaseResponse>() {
    /**
     * Index 0 maps to mask bit 0x1 and index 1 to 0x2 in fromJson, so the order here must match
     * those bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("active_subscriptions",
            "non_consumables")

    private val subscriptionsAdapter: JsonAdapter<List<PLYSubscription>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            PLYSubscription::class.java), emptySet(), "subscriptions")

    private val nonConsumablesAdapter: JsonAdapter<List<PLYNonConsumable>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            PLYNonConsumable::class.java), emptySet(), "nonConsumables")

    /**
     * Looked up on the first fromJson call that lacks a key and reused afterwards; concurrent
     * first calls may each do the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PLYPurchaseResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PLYPurchaseResponse)"

    override fun fromJson(reader: JsonReader): PLYPurchaseResponse {
        var subscriptions: List<PLYSubscription>? = null
        var nonConsumables: List<PLYNonConsumable>? = null
        // Each cleared bit marks a defaulted parameter that was read from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Both keys accept a JSON null, which still clears the bit and so replaces the default
            // with null; unknown keys are skipped, so extra fields in the response are ignored.
            when (reader.selectName(options)) {
                0 -> {
                    subscriptions = subscriptionsAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    nonConsumables = nonConsumablesAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc has only the two low bits clear, which happens only when both keys were read.
        // With only active_subscriptions present, mask0 is 0xfffffffe and the defaults constructor
        // is used.
        if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PLYPurchaseResponse(
                subscriptions = subscriptions,
                nonConsumables= nonConsumables
            )
        }
        // Some defaults are missing, use the synthetic defaults constructor
        val localConstructor: Constructor<PLYPurchaseResponse> = this.constructorRef
                ?: PLYPurchaseResponse::class.java.getDeclaredConstructor(List::class.java,
                        List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A still-set bit makes the defaults constructor use the declared default for that list,
        // so an absent key gets the default rather than the null left in the local.
        return localConstructor.newInstance(
            subscriptions,
            nonConsumables,
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Both keys are always named; a null list may be written as JSON null or dropped, depending on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: PLYPurchaseResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("active_subscriptions")
        subscriptionsAdapter.toJson(writer, value_.subscriptions)
        writer.name("non_consumables")
        nonConsumablesAdapter.toJson(writer, value_.nonConsumables)
        writer.endObject()
    }
}
