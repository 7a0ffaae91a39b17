/*
 * Converts AmazonPeriod to and from a JSON object with the single optional key period. fromJson
 * skips unknown keys and records in bit 0 of a mask whether period appeared. If it did, the
 * ordinary constructor is used. Otherwise a defaults constructor, found by reflection and cached
 * after the first lookup, lets the class supply its own default.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AmazonPeriodJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AmazonPeriod>() {
    private val options: JsonReader.Options = JsonReader.Options.of("period")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "period")

    @Volatile
    private var constructorRef: Constructor<AmazonPeriod>? = null

    /**
     * 34 is 21 prefix characters, 12 for the type name and one for the parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("AmazonPeriod").append(')')
    }

    override fun fromJson(reader: JsonReader): AmazonPeriod {
        var period: String? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    period = nullableStringAdapter.fromJson(reader)
                    // A JSON null still clears the bit, so period becomes null instead of the
                    // default.
                    mask0 = mask0 and 1.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -2 is -1 with bit 0 cleared, which means period was present. An object such as
        // {"other":1} leaves the mask at -1 and takes the defaults path. The null period passed
        // there gives way to the class default because bit 0 is set.
        if (mask0 == -2) {
            return AmazonPeriod(
                period = period
            )
        } else {
            // The defaulted property was absent: use the synthetic defaults constructor.
            val localConstructor: Constructor<AmazonPeriod> = this.constructorRef
                ?: AmazonPeriod::class.java.getDeclaredConstructor(String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(
                period,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AmazonPeriod?) {
        // Writing a null AmazonPeriod is refused; callers must wrap the adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("period")
        nullableStringAdapter.toJson(writer, value.period)
        writer.endObject()
    }
}
