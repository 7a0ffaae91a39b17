/*
 * Translates JSON objects into ProductProperty and back with Moshi, covering eight optional keys:
 * two doubles, four strings and two ints. fromJson streams the object once, storing each
 * recognised key in a local and clearing that key's bit in mask0; unknown keys are skipped. After
 * endObject the mask picks the construction path: a direct call when all eight keys arrived,
 * otherwise the Kotlin synthetic constructor with defaults, looked up by reflection once and
 * cached. toJson emits the same eight keys in declaration order. Three shared nullable adapters
 * serve every field of their type.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProductPropertyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProductProperty>() {
    /**
     * The order of these names fixes the indices in the when below. Adding a key means adding a
     * branch and a mask bit at the same position.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "amount",
            "currency",
            "intro_amount",
            "intro_period",
            "intro_duration",
            "intro_cycles",
            "android_product_id",
            "vendor_id"
        )

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "amount")

    /**
     * Shared by all four String fields even though it was requested under the name currency.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "currency")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "introDuration")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ProductProperty").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<ProductProperty>? = null

    override fun fromJson(reader: JsonReader): ProductProperty {
        var amount: Double? = null
        var currency: String? = null
        var introAmount: Double? = null
        var introPeriod: String? = null
        var introDuration: Int? = null
        var introCycles: Int? = null
        var android_product_id: String? = null
        var vendorId: String? = null
        // Bit i stands for option index i. It starts set (field unset) and is cleared on read,
        // even for a JSON null, so an explicit null is passed instead of the default.
        var mask0 = -1
        reader.beginObject()
        // A repeated key overwrites the earlier value; its bit is already cleared.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    amount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }

                1 -> {
                    currency = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }

                2 -> {
                    introAmount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }

                3 -> {
                    introPeriod = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }

                4 -> {
                    introDuration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }

                5 -> {
                    introCycles = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }

                6 -> {
                    android_product_id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }

                7 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFF00 is -1 with the low eight bits cleared, meaning every key was present. For
        // example, an object with only currency and vendor_id leaves mask0 as -1 & ~0x02 & ~0x80 =
        // 0xFFFFFF7D, so the reflective path runs.
        if (mask0 == 0xFFFFFF00.toInt()) {
            return ProductProperty(
                amount,
                currency,
                introAmount,
                introPeriod,
                introDuration,
                introCycles,
                android_product_id,
                vendorId
            )
        } else {
            // The parameter list mirrors the eight field types, then the int mask and the marker;
            // boxed javaObjectType classes match the nullable Double and Int parameters.
            val localConstructor: Constructor<ProductProperty> =
                this.constructorRef ?: ProductProperty::class.java.getDeclaredConstructor(
                    Double::class.javaObjectType,
                    String::class.java,
                    Double::class.javaObjectType,
                    String::class.java,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Set bits in mask0 make the synthetic constructor substitute each missing field's
            // default; null fills the marker parameter.
            return localConstructor.newInstance(
                amount,
                currency,
                introAmount,
                introPeriod,
                introDuration,
                introCycles,
                android_product_id,
                vendorId,
                mask0,
                null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ProductProperty?,
    ) {
        // Null values must be handled by a nullSafe() wrapper around this adapter.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its value is null; whether null entries appear depends on
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("amount")
        nullableDoubleAdapter.toJson(writer, value_.amount)
        writer.name("currency")
        nullableStringAdapter.toJson(writer, value_.currency)
        writer.name("intro_amount")
        nullableDoubleAdapter.toJson(writer, value_.introAmount)
        writer.name("intro_period")
        nullableStringAdapter.toJson(writer, value_.introPeriod)
        writer.name("intro_duration")
        nullableIntAdapter.toJson(writer, value_.introDuration)
        writer.name("intro_cycles")
        nullableIntAdapter.toJson(writer, value_.introCycles)
        writer.name("android_product_id")
        nullableStringAdapter.toJson(writer, value_.android_product_id)
        writer.name("vendor_id")
        nullableStringAdapter.toJson(writer, value_.vendorId)
        writer.endObject()
    }
}
