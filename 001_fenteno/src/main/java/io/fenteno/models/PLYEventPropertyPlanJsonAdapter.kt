/*
 * Maps the snake_case JSON form of a plan event property to PLYEventPropertyPlan and back.
 * fromJson walks the object key by key and routes each value through one of eight delegate
 * adapters, chosen by field type. It records in a bitmask which defaulted fields were present, and
 * the final mask selects either the plain constructor or a reflected defaults constructor cached
 * on first use. duration and is_default are non-null and reject JSON null, while the other
 * eighteen fields accept it, and toJson emits all twenty keys in options order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.StoreType
import java.lang.reflect.Constructor

/**
 * Reads and writes PLYEventPropertyPlan as a JSON object with twenty keys. Unknown keys are
 * skipped on read.
 */
class PLYEventPropertyPlanJsonAdapter(moshi: Moshi) :
    JsonAdapter<PLYEventPropertyPlan>() {
    /**
     * selectName returns the position in this list, and each branch clears 1 shifted left by that
     * position, so the list order, branch numbers and mask constants must stay in step; for
     * example, key 19, is_default, clears 524288, which is 1 shl 19.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "fenteno_plan_id",
        "store",
        "store_country",
        "store_product_id",
        "price_in_customer_currency",
        "customer_currency",
        "period",
        "duration",
        "intro_price_in_customer_currency",
        "intro_period",
        "intro_duration",
        "intro_cycles",
        "has_free_trial",
        "free_trial_period",
        "free_trial_duration",
        "discount_referent",
        "discount_percentage_comparison_to_referent",
        "discount_price_comparison_to_referent",
        "is_default",
    )

    /**
     * This one nullable String adapter serves seven keys: type, fenteno_plan_id, store_country,
     * store_product_id, customer_currency, discount_referent and
     * discount_percentage_comparison_to_referent.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, setOf(), "type")

    private val nullableStoreTypeAdapter: JsonAdapter<StoreType?> = moshi.adapter<StoreType?>(StoreType::class.java, setOf(), "store")

    /**
     * The boxed Double type is shared by the three price keys: price_in_customer_currency,
     * intro_price_in_customer_currency and discount_price_comparison_to_referent.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType, setOf(),
            "priceInCustomerCurrency")

    /**
     * Shared by the three period keys: period, intro_period and free_trial_period.
     */
    private val nullablePLYPeriodUnitAdapter: JsonAdapter<PLYPeriodUnit?> =
        moshi.adapter<PLYPeriodUnit?>(PLYPeriodUnit::class.java, setOf(), "period")

    /**
     * This primitive int adapter is used only for duration, the one non-null Int field; any null
     * coming back is rejected in fromJson.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, setOf(), "duration")

    /**
     * The boxed Integer type serves intro_duration, intro_cycles and free_trial_duration, all of
     * which may be null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, setOf(), "introDuration")

    /**
     * has_free_trial may be null, unlike is_default, which uses the primitive adapter below and is
     * checked for null in fromJson.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, setOf(),
            "hasFreeTrial")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java, setOf(),
            "isDefault")

    /**
     * Filled lazily by fromJson the first time any defaulted key is missing, then reused; it is
     * volatile so other threads see the stored constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PLYEventPropertyPlan>? = null

    /**
     * The capacity of 42 is the exact length: 21 characters for the prefix, 20 for the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("PLYEventPropertyPlan").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYEventPropertyPlan {
        var type: String? = null
        var fentenoPlanId: String? = null
        var store: StoreType? = null
        var storeCountry: String? = null
        var storeProductId: String? = null
        var priceInCustomerCurrency: Double? = null
        var customerCurrency: String? = null
        var period: PLYPeriodUnit? = null
        // duration and isDefault start as 0 and false only as placeholders; if their keys are
        // absent, bits 8 and 19 stay set and the defaults constructor replaces these values.
        var duration: Int? = 0
        var introPriceInCustomerCurrency: Double? = null
        var introPeriod: PLYPeriodUnit? = null
        var introDuration: Int? = null
        var introCycles: Int? = null
        var hasFreeTrial: Boolean? = null
        var freeTrialPeriod: PLYPeriodUnit? = null
        var freeTrialDuration: Int? = null
        var discountReferent: String? = null
        var discountPercentageComparisonToReferent: String? = null
        var discountPriceComparisonToReferent: Double? = null
        var isDefault: Boolean? = false
        // Bit n stands for constructor parameter n, and a set bit means "use the default". Bit 1
        // (fenteno_plan_id) is never cleared, since that parameter has no default. If that key
        // is missing, null is passed as is.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skipping both name and value means an unknown key whose value is a nested
                    // object or array is consumed whole before the loop continues.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    type = nullableStringAdapter.fromJson(reader)

                    mask = mask and (1.inv())
                }
                1 -> {
                    // No default value, so this field leaves the mask untouched.
                    fentenoPlanId = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    store = nullableStoreTypeAdapter.fromJson(reader)

                    mask = mask and (4.inv())
                }
                3 -> {
                    storeCountry = nullableStringAdapter.fromJson(reader)

                    mask = mask and (8.inv())
                }
                4 -> {
                    storeProductId = nullableStringAdapter.fromJson(reader)

                    mask = mask and (16.inv())
                }
                5 -> {
                    priceInCustomerCurrency = nullableDoubleAdapter.fromJson(reader)

                    mask = mask and (32.inv())
                }
                6 -> {
                    customerCurrency = nullableStringAdapter.fromJson(reader)

                    mask = mask and (64.inv())
                }
                7 -> {
                    period = nullablePLYPeriodUnitAdapter.fromJson(reader)

                    mask = mask and (128.inv())
                }
                8 -> {
                    // A JSON null for duration throws a JsonDataException naming the property and
                    // the key, and the is_default branch does the same.
                    duration = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                            "duration", reader)

                    mask = mask and (256.inv())
                }
                9 -> {
                    introPriceInCustomerCurrency = nullableDoubleAdapter.fromJson(reader)

                    mask = mask and (512.inv())
                }
                10 -> {
                    introPeriod = nullablePLYPeriodUnitAdapter.fromJson(reader)

                    mask = mask and (1024.inv())
                }
                11 -> {
                    introDuration = nullableIntAdapter.fromJson(reader)

                    mask = mask and (2048.inv())
                }
                12 -> {
                    introCycles = nullableIntAdapter.fromJson(reader)

                    mask = mask and (4096.inv())
                }
                13 -> {
                    hasFreeTrial = nullableBooleanAdapter.fromJson(reader)

                    mask = mask and (8192.inv())
                }
                14 -> {
                    freeTrialPeriod = nullablePLYPeriodUnitAdapter.fromJson(reader)

                    mask = mask and (16384.inv())
                }
                15 -> {
                    freeTrialDuration = nullableIntAdapter.fromJson(reader)

                    mask = mask and (32768.inv())
                }
                16 -> {
                    discountReferent = nullableStringAdapter.fromJson(reader)

                    mask = mask and (65536.inv())
                }
                17 -> {
                    discountPercentageComparisonToReferent = nullableStringAdapter.fromJson(reader)

                    mask = mask and (131072.inv())
                }
                18 -> {
                    discountPriceComparisonToReferent = nullableDoubleAdapter.fromJson(reader)

                    mask = mask and (262144.inv())
                }
                19 -> {
                    // is_default is read through the primitive adapter, and any null is rejected
                    // here, so the isDefault!! below only runs on a checked value.
                    isDefault = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDefault",
                            "is_default", reader)

                    mask = mask and (524288.inv())
                }
                else -> {
                } // Unknown name, skip.
            }
        }
        // Once the loop ends, both non-null fields hold checked values whenever their bits are
        // cleared, so the duration!! and isDefault!! in the direct path below cannot fail, because
        // that path needs both keys read.
        reader.endObject()
        // When all 19 defaulted keys are present, bits 0 and 2 to 19 are cleared. That gives -1
        // and not 0xFFFFF = -1048576, plus 2 for the untouched bit 1, which is -1048574. Whether
        // fenteno_plan_id was present does not affect this test.
        if (mask == -1048574) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return PLYEventPropertyPlan(
                    type = type,
                    fentenoPlanId = fentenoPlanId,
                    store = store,
                    storeCountry = storeCountry,
                    storeProductId = storeProductId,
                    priceInCustomerCurrency = priceInCustomerCurrency,
                    customerCurrency = customerCurrency,
                    period = period,
                    duration = duration!!,
                    introPriceInCustomerCurrency = introPriceInCustomerCurrency,
                    introPeriod = introPeriod,
                    introDuration = introDuration,
                    introCycles = introCycles,
                    hasFreeTrial = hasFreeTrial,
                    freeTrialPeriod = freeTrialPeriod,
                    freeTrialDuration = freeTrialDuration,
                    discountReferent = discountReferent,
                    discountPercentageComparisonToReferent = discountPercentageComparisonToReferent,
                    discountPriceComparisonToReferent = discountPriceComparisonToReferent,
                    isDefault = isDefault!!
                )
        }
        // Missing fields are filled in by the synthetic defaults constructor, looked up once and cached.
        @Suppress("LocalVariableName")
        var localConstructor: Constructor<PLYEventPropertyPlan>? = this@PLYEventPropertyPlanJsonAdapter.constructorRef
        // The reflective lookup runs only while the cache is empty, so it normally happens once
        // per adapter instance.
        if (localConstructor == null) {
            // The list has the twenty field types in declaration order, then the int mask and the
            // marker type. duration and is_default use primitive types to match their non-null
            // Kotlin types, and the last Int primitive is the mask.
            localConstructor = PLYEventPropertyPlan::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, StoreType::class.java, String::class.java, String::class.java, Double::class.javaObjectType
                    , String::class.java, PLYPeriodUnit::class.java, Int::class.javaPrimitiveType, Double::class.javaObjectType
                    , PLYPeriodUnit::class.java, Int::class.javaObjectType, Int::class.javaObjectType, Boolean::class.javaObjectType
                    , PLYPeriodUnit::class.java
                    , Int::class.javaObjectType, String::class.java, String::class.java, Double::class.javaObjectType
                    , Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this@PLYEventPropertyPlanJsonAdapter.constructorRef = localConstructor
        }
        // For example, an object with only type and duration clears bits 0 and 8, giving a mask of
        // -258. Each other set bit, bit 1 aside, makes the constructor replace the null or
        // placeholder passed here with that parameter's default.
        return localConstructor.newInstance(
            type,
            fentenoPlanId,
            store,
            storeCountry,
            storeProductId,
            priceInCustomerCurrency,
            customerCurrency,
            period,
            duration,
            introPriceInCustomerCurrency,
            introPeriod,
            introDuration,
            introCycles,
            hasFreeTrial,
            freeTrialPeriod,
            freeTrialDuration,
            discountReferent,
            discountPercentageComparisonToReferent,
            discountPriceComparisonToReferent,
            isDefault,
            mask,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value_: PLYEventPropertyPlan?) {
        if (value_ == null) {
            // A null value must be handled by a nullSafe() wrapper before it reaches this adapter.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in options order; for optional fields holding null, the writer's
        // serializeNulls setting decides whether the pair is emitted.
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("fenteno_plan_id")
        nullableStringAdapter.toJson(writer, value_.fentenoPlanId)
        writer.name("store")
        nullableStoreTypeAdapter.toJson(writer, value_.store)
        writer.name("store_country")
        nullableStringAdapter.toJson(writer, value_.storeCountry)
        writer.name("store_product_id")
        nullableStringAdapter.toJson(writer, value_.storeProductId)
        writer.name("price_in_customer_currency")
        nullableDoubleAdapter.toJson(writer, value_.priceInCustomerCurrency)
        writer.name("customer_currency")
        nullableStringAdapter.toJson(writer, value_.customerCurrency)
        writer.name("period")
        nullablePLYPeriodUnitAdapter.toJson(writer, value_.period)
        writer.name("duration")
        intAdapter.toJson(writer, value_.duration)
        writer.name("intro_price_in_customer_currency")
        nullableDoubleAdapter.toJson(writer, value_.introPriceInCustomerCurrency)
        writer.name("intro_period")
        nullablePLYPeriodUnitAdapter.toJson(writer, value_.introPeriod)
        writer.name("intro_duration")
        nullableIntAdapter.toJson(writer, value_.introDuration)
        writer.name("intro_cycles")
        nullableIntAdapter.toJson(writer, value_.introCycles)
        writer.name("has_free_trial")
        nullableBooleanAdapter.toJson(writer, value_.hasFreeTrial)
        writer.name("free_trial_period")
        nullablePLYPeriodUnitAdapter.toJson(writer, value_.freeTrialPeriod)
        writer.name("free_trial_duration")
        nullableIntAdapter.toJson(writer, value_.freeTrialDuration)
        writer.name("discount_referent")
        nullableStringAdapter.toJson(writer, value_.discountReferent)
        writer.name("discount_percentage_comparison_to_referent")
        nullableStringAdapter.toJson(writer, value_.discountPercentageComparisonToReferent)
        writer.name("discount_price_comparison_to_referent")
        nullableDoubleAdapter.toJson(writer, value_.discountPriceComparisonToReferent)
        writer.name("is_default")
        // is_default goes through the primitive adapter, so it is always written as true or false.
        booleanAdapter.toJson(writer, value_.isDefault)
        writer.endObject()
    }
}
