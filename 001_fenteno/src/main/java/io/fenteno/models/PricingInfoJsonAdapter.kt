/*
 * Reads and writes PricingInfo as a JSON object with snake_case keys, using Moshi. fromJson
 * matches each key against a fixed options table and decodes its value with one of four delegate
 * adapters. It clears one bit in mask0 for each optional property found. When every optional key
 * was present it calls the PricingInfo constructor directly. Otherwise it goes through Kotlin's
 * default-argument constructor, found by reflection and cached in constructorRef, so that absent
 * properties take their declared defaults. toJson writes all eleven properties back in a fixed
 * order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PricingInfoJsonAdapter(moshi: Moshi) : JsonAdapter<PricingInfo>() {
    /**
     * selectName returns the index of a name in this list, and that index picks the branch in
     * fromJson's when, so a reorder here must be matched there. For example, "intro_cycles" is
     * index 5.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "amount", "currency", "intro_amount", "intro_period", "intro_duration", "intro_cycles",
            "free_trial_period", "free_trial_duration", "period", "duration", "quantity",
        )
    /**
     * This primitive-Double adapter serves only the required amount. The other delegates are
     * nullable object adapters and are shared across properties: for instance, the String adapter
     * decodes currency, both period fields and free_trial_period.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "amount")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "currency")
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "introAmount")
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "introDuration")

    /**
     * This field holds the reflective constructor once it has been looked up, and later calls
     * reuse it. It stays null until a fromJson call finds at least one optional key absent.
     */
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<PricingInfo>? = null

    /**
     * The capacity of 33 is the exact length of the result: 21 characters for the prefix and "(",
     * 11 for the class name, and 1 for ")".
     */
    override fun toString(): String =
        buildString(33) { append("GeneratedJsonAdapter(").append("PricingInfo").append(')') }

    override fun fromJson(reader: JsonReader): PricingInfo {
        var amount: Double? = null
        var currency: String? = null
        var introAmount: Double? = null
        var introPeriod: String? = null
        var introDuration: Int? = null
        var introCycles: Int? = null
        var freeTrialPeriod: String? = null
        var freeTrialDuration: Int? = null
        var period: String? = null
        var duration: Int? = null
        var quantity: Int? = null
        // A cleared bit marks a defaulted property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // amount has no default, so it clears no mask bit. An explicit JSON null for it
                // throws unexpectedNull here, while a missing key is only caught after the loop. A
                // repeated key overwrites the earlier value in every branch.
                0 ->
                    amount =
                        doubleAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("amount", "amount", reader)
                1 -> {
                    currency = nullableStringAdapter.fromJson(reader)
                    // Bits 1 through 10 follow constructor parameter order from currency to
                    // quantity. Bit 0 would belong to amount and is never cleared.
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    introAmount = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    introPeriod = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    introDuration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    introCycles = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    freeTrialPeriod = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    freeTrialDuration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    period = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    duration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    quantity = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                -1 -> {
                    // An unrecognised name must be skipped and then its value skipped too, so the
                    // reader lands on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0x2 through 0x400 from -1 removes 0x7FE, which leaves 0xfffff801. That
        // value means all ten optional keys were seen.
        if (mask0 == 0xfffff801.toInt()) {
            // Even on the direct path, a missing amount throws missingProperty once the whole
            // object has been read.
            @Suppress("UNCHECKED_CAST")
            return PricingInfo(
                amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
                currency = currency,
                introAmount = introAmount,
                introPeriod = introPeriod,
                introDuration = introDuration,
                introCycles = introCycles,
                freeTrialPeriod = freeTrialPeriod,
                freeTrialDuration = freeTrialDuration,
                period = period,
                duration = duration,
                quantity = quantity,
            )
        } else {
            // The parameter types must list PricingInfo's eleven constructor parameters in order,
            // then an Int mask and the marker class. Otherwise getDeclaredConstructor throws
            // NoSuchMethodException.
            val localConstructor: java.lang.reflect.Constructor<PricingInfo> =
                this.constructorRef ?: PricingInfo::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType!!, String::class.java, Double::class.javaObjectType, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType, String::class.java, Int::class.javaObjectType, String::class.java,
                    Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // A set mask bit tells the constructor to use that parameter's default instead of the
            // passed null. For example, JSON holding only amount and currency gives mask0 =
            // 0xfffffffd, so intro_amount through quantity take their defaults.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                amount ?: throw Util.missingProperty("amount", "amount", reader),
                currency,
                introAmount,
                introPeriod,
                introDuration,
                introCycles,
                freeTrialPeriod,
                freeTrialDuration,
                period,
                duration,
                quantity,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PricingInfo?,
    ) {
        // Nulls are rejected here instead of being written, so a nullable value needs a nullSafe()
        // wrapper.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // Output order and key names are fixed whatever order the input had, and each optional
        // property is handed to its nullable adapter even when null.
        writer.name("amount")
        doubleAdapter.toJson(writer, value_.amount)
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
        writer.name("free_trial_period")
        nullableStringAdapter.toJson(writer, value_.freeTrialPeriod)
        writer.name("free_trial_duration")
        nullableIntAdapter.toJson(writer, value_.freeTrialDuration)
        writer.name("period")
        nullableStringAdapter.toJson(writer, value_.period)
        writer.name("duration")
        nullableIntAdapter.toJson(writer, value_.duration)
        writer.name("quantity")
        nullableIntAdapter.toJson(writer, value_.quantity)
        writer.endObject()
    }
}
