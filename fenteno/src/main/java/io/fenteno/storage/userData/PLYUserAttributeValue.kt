/*
 * Holds one typed user attribute value, as a sealed class with one subclass per
 * PLYUserAttributeType. Each subclass reports its type, turns itself into JSON for storage and
 * sending, and turns itself into the form the app reads. The companion's fromJson goes the other
 * way: from a stored type and a JSON element it rebuilds the matching subclass, or returns null
 * when the JSON doesn't fit that type. Dates and instants stay as text and are parsed only when
 * the app reads them, and arrays are handed to the app as typed arrays.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A typed user attribute value. Dates are kept as their ISO-8601 text.
 */
sealed class PLYUserAttributeValue {
    /**
     * PLYUserAttribute stores this type next to the JSON, and fromJson uses it to pick the
     * subclass when reading back.
     */
    abstract val type: PLYUserAttributeType

    /** The value as JSON, as it is stored and sent. */
    internal abstract fun toJson(): JsonElement

    /** The value as the app reads it: String, Int, Float, Boolean, Date, Instant or an Array. */
    internal abstract fun toPublicValue(): Any?

    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.STRING
        override fun toJson(): JsonElement = JsonPrimitive(value)
        override fun toPublicValue(): Any = value
    }

    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.INT
        override fun toJson(): JsonElement = JsonPrimitive(value)
        override fun toPublicValue(): Any = value
    }

    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.FLOAT
        override fun toJson(): JsonElement = JsonPrimitive(value)
        override fun toPublicValue(): Any = value
    }

    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.BOOLEAN
        override fun toJson(): JsonElement = JsonPrimitive(value)
        override fun toPublicValue(): Any = value
    }

    /** A date as ISO-8601 text, e.g. "2025-02-12T06:03:51Z"; read back as a `java.util.Date`. */
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.DATE
        override fun toJson(): JsonElement = JsonPrimitive(value)
        override fun toPublicValue(): Any? = DateUtils.toDate(value)
    }

    /** An instant as ISO-8601 text; read back as a `java.time.Instant` (the text when unparsable). */
    data class InstantValue(val value: String) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.INSTANT
        override fun toJson(): JsonElement = JsonPrimitive(value)
        /**
         * java.time.Instant is only available from API 26; below that, or when the text doesn't
         * parse, the raw text is returned, so the app may get a String here.
         */
        override fun toPublicValue(): Any =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching { Instant.parse(value) }.getOrDefault(value) else value
    }

    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.STRING_ARRAY
        override fun toJson(): JsonElement = JsonArray(value.map { JsonPrimitive(it) })
        override fun toPublicValue(): Any = value.toTypedArray()
    }

    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.INT_ARRAY
        override fun toJson(): JsonElement = JsonArray(value.map { JsonPrimitive(it) })
        /**
         * toTypedArray gives an Array<Int> of boxed values, not an IntArray.
         */
        override fun toPublicValue(): Any = value.toTypedArray()
    }

    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.FLOAT_ARRAY
        override fun toJson(): JsonElement = JsonArray(value.map { JsonPrimitive(it) })
        override fun toPublicValue(): Any = value.toTypedArray()
    }

    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override val type get() = PLYUserAttributeType.BOOLEAN_ARRAY
        override fun toJson(): JsonElement = JsonArray(value.map { JsonPrimitive(it) })
        override fun toPublicValue(): Any = value.toTypedArray()
    }

    internal companion object {
        /**
         * Reads back a stored value of [type]; null when [json] does not hold that type.
         */
        fun fromJson(type: PLYUserAttributeType, json: JsonElement): PLYUserAttributeValue? {
            // JSON that is neither a primitive nor an array leaves both of these null, so every
            // branch returns null.
            val primitive = json as? JsonPrimitive
            // Nested arrays or objects inside an array are dropped here rather than failing the
            // whole value.
            val array = (json as? JsonArray)?.mapNotNull { it as? JsonPrimitive }
            return when (type) {
                // isString refuses unquoted numbers and booleans: 5 gives null, while "5" gives
                // StringValue("5"). DATE and INSTANT apply the same check.
                PLYUserAttributeType.STRING -> primitive?.takeIf { it.isString }?.content?.let(::StringValue)
                // intOrNull reads the primitive's content, so both 5 and "5" give IntValue(5),
                // while 3.5 gives null.
                PLYUserAttributeType.INT -> primitive?.intOrNull?.let(::IntValue)
                PLYUserAttributeType.FLOAT -> primitive?.floatOrNull?.let(::FloatValue)
                PLYUserAttributeType.BOOLEAN -> primitive?.booleanOrNull?.let(::BooleanValue)
                PLYUserAttributeType.DATE -> primitive?.takeIf { it.isString }?.content?.let(::DateValue)
                PLYUserAttributeType.INSTANT -> primitive?.takeIf { it.isString }?.content?.let(::InstantValue)
                // Every element's content is kept as text, so [1, true, null] becomes ["1",
                // "true", "null"].
                PLYUserAttributeType.STRING_ARRAY -> array?.map { it.content }?.let(::StringArrayValue)
                // Elements that don't parse are dropped silently: ["1", "x", 2] gives [1, 2]. An
                // empty array gives an empty value, not null.
                PLYUserAttributeType.INT_ARRAY -> array?.mapNotNull { it.intOrNull }?.let(::IntArrayValue)
                PLYUserAttributeType.FLOAT_ARRAY -> array?.mapNotNull { it.floatOrNull }?.let(::FloatArrayValue)
                PLYUserAttributeType.BOOLEAN_ARRAY -> array?.mapNotNull { it.booleanOrNull }?.let(::BooleanArrayValue)
            }
        }
    }
}
