/*
 * Reads and writes a PLYConfiguration as a JSON object with eleven snake_case keys. Each value is
 * handled by a delegate adapter taken from the Moshi instance. fromJson gathers values into locals
 * and records in a bit mask which keys were present. It then builds the object either through the
 * plain constructor, when every key appeared, or through the reflective defaults constructor,
 * which fills in absent parameters. toJson writes the same keys back in the same order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class PLYConfigurationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PLYConfiguration>() {
    /**
     * selectName returns a key's index in this list, or -1 for any other key, so the when branches
     * in fromJson must keep exactly this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "receipt_status_polling_frequency",
        "receipt_validation_timeout",
        "policy_downgrade",
        "policy_eqgrade",
        "policy_upgrade",
        "powered_by_fenteno_displayed",
        "promo_codes_enabled",
        "tracked_events",
        "request_limitation_threshold",
        "custom_properties",
        "placements_with_audience"
    )

    /**
     * The third argument to moshi.adapter is only a field name for Moshi's error messages; these
     * two adapters decode to non-null primitives.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "receiptStatusPollingFrequency")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "receiptValidationTimeout")

    private val nullablePLYPlanUpdatePolicyAdapter: JsonAdapter<PLYPlanUpdatePolicy?> =
        moshi.adapter(PLYPlanUpdatePolicy::class.java, emptySet(), "policyDowngrade")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "displayPoweredByFenteno")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "trackedEvents")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(),
            "requestLimitationThreshold")

    private val nullableListOfPLYConfigurationCustomPropertyAdapter:
        JsonAdapter<List<PLYConfigurationCustomProperty>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            PLYConfigurationCustomProperty::class.java), emptySet(), "customProperties")

    @Volatile
    private var constructorRef: Constructor<PLYConfiguration>? = null

    /**
     * Capacity 38 is the exact result length: 21 characters of "GeneratedJsonAdapter(" plus 16 of
     * "PLYConfiguration" plus the closing parenthesis.
     */
    public override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("PLYConfiguration").append(')')
    }

    public override fun fromJson(reader: JsonReader): PLYConfiguration {
        // Both primitives start at 0 so that the reflective constructor's int and long parameters
        // are never passed null when their keys are absent; their still-set mask bits make the
        // class's defaults apply instead.
        var receiptStatusPollingFrequency: Int? = 0
        var receiptValidationTimeout: Long? = 0.0.toLong()
        var policyDowngrade: PLYPlanUpdatePolicy? = null
        var policyEqgrade: PLYPlanUpdatePolicy? = null
        var policyUpgrade: PLYPlanUpdatePolicy? = null
        var displayPoweredByFenteno: Boolean? = null
        var promoCodesEnabled: Boolean? = null
        var trackedEvents: List<String>? = null
        var requestLimitationThreshold: Double? = null
        var customProperties: List<PLYConfigurationCustomProperty>? = null
        var placementsWithAudience: List<String>? = null
        // Bit n stays set until options index n is read, so every set bit among the low 11 marks a
        // parameter whose default should be used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, its branch runs again and the later value overwrites the earlier
            // one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the unknown value as well as its name keeps the reader positioned
                    // at the next key.
                    reader.skipValue()
                }
                0 -> {
                    receiptStatusPollingFrequency = intAdapter.fromJson(reader)
                    if (receiptStatusPollingFrequency == null) {
                        // A JSON null cannot fill the non-null Int parameter, so it fails with a
                        // JsonDataException naming the property, the JSON key and the reader's
                        // path.
                        throw Util.unexpectedNull("receiptStatusPollingFrequency",
                            "receipt_status_polling_frequency", reader)
                    }
                    // Clearing the bit only after the null check means a rejected value never
                    // marks the key as present.
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    receiptValidationTimeout = longAdapter.fromJson(reader)
                    if (receiptValidationTimeout == null) {
                        throw Util.unexpectedNull("receiptValidationTimeout",
                            "receipt_validation_timeout", reader)
                    }
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    // These nullable adapters accept a JSON null; the bit is still cleared, so an
                    // explicit null replaces the class's default rather than falling back to it.
                    policyDowngrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    policyEqgrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    policyUpgrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    displayPoweredByFenteno = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    promoCodesEnabled = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    trackedEvents = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    requestLimitationThreshold = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    customProperties =
                        nullableListOfPLYConfigurationCustomPropertyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    // placements_with_audience reuses the List<String> adapter built for
                    // tracked_events, since both decode to the same type.
                    placementsWithAudience = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffff800 has only the low 11 bits clear, meaning every key was read. With only
        // receipt_validation_timeout and tracked_events present, mask0 is 0xffffff7d (bits 1 and 7
        // cleared), so the reflective path runs and defaults fill the other nine.
        return if (mask0 == 0xfffff800.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PLYConfiguration(
                receiptStatusPollingFrequency!!,
                receiptValidationTimeout!!,
                policyDowngrade,
                policyEqgrade,
                policyUpgrade,
                displayPoweredByFenteno,
                promoCodesEnabled,
                trackedEvents,
                requestLimitationThreshold,
                customProperties,
                placementsWithAudience
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYConfiguration> =
                this.constructorRef ?: PLYConfiguration::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    PLYPlanUpdatePolicy::class.java,
                    PLYPlanUpdatePolicy::class.java,
                    PLYPlanUpdatePolicy::class.java,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    List::class.java,
                    Double::class.javaObjectType,
                    List::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The mask goes in the extra Int parameter, and the trailing null fills the
            // DEFAULT_CONSTRUCTOR_MARKER slot that distinguishes this synthetic signature.
            localConstructor.newInstance(
                receiptStatusPollingFrequency,
                receiptValidationTimeout,
                policyDowngrade,
                policyEqgrade,
                policyUpgrade,
                displayPoweredByFenteno,
                promoCodesEnabled,
                trackedEvents,
                requestLimitationThreshold,
                customProperties,
                placementsWithAudience,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: PLYConfiguration?) {
        if (value_ == null) {
            // The property values may be null, but the object itself may not; nullSafe() adds the
            // null handling around this adapter.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written, including those with null values; whether null entries survive
        // depends on the writer's serializeNulls setting.
        writer.name("receipt_status_polling_frequency")
        intAdapter.toJson(writer, value_.receiptStatusPollingFrequency)
        writer.name("receipt_validation_timeout")
        longAdapter.toJson(writer, value_.receiptValidationTimeout)
        writer.name("policy_downgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyDowngrade)
        writer.name("policy_eqgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyEqgrade)
        writer.name("policy_upgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyUpgrade)
        writer.name("powered_by_fenteno_displayed")
        nullableBooleanAdapter.toJson(writer, value_.displayPoweredByFenteno)
        writer.name("promo_codes_enabled")
        nullableBooleanAdapter.toJson(writer, value_.promoCodesEnabled)
        writer.name("tracked_events")
        nullableListOfStringAdapter.toJson(writer, value_.trackedEvents)
        writer.name("request_limitation_threshold")
        nullableDoubleAdapter.toJson(writer, value_.requestLimitationThreshold)
        writer.name("custom_properties")
        nullableListOfPLYConfigurationCustomPropertyAdapter.toJson(writer, value_.customProperties)
        writer.name("placements_with_audience")
        nullableListOfStringAdapter.toJson(writer, value_.placementsWithAudience)
        writer.endObject()
    }
}
