/*
 * Converts Highlight objects to and from JSON with Moshi. range and on_tap feed Highlight's
 * constructor, which has default values, while state and styles are assigned afterwards. A bit
 * mask records which constructor arguments were present, and it chooses between a direct call and
 * Kotlin's default-argument constructor. That constructor is looked up by reflection once and
 * cached.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import io.fenteno.ext.ComponentState

import java.lang.reflect.Constructor

internal class HighlightJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Highlight>() {
    /**
     * selectName returns indexes 0 to 3 in this order, which the when branches in fromJson rely
     * on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("range", "on_tap",
            "state", "styles")

    private val nullableHighlightRangeAdapter: JsonAdapter<HighlightRange?> =
            moshi.adapter(HighlightRange::class.java, emptySet(), "range")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
            moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java),
            emptySet(), "styles")

    @Volatile
    private var constructorRef: Constructor<Highlight>? = null

    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("Highlight").append(')') }

    override fun fromJson(reader: JsonReader): Highlight {
        var range: HighlightRange? = null
        var action: Action? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        var stylesSet = false
        // Starts with every bit set. Reading range clears bit 0 and reading on_tap clears bit 1,
        // so a set bit means that argument should take its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    range = nullableHighlightRangeAdapter.fromJson(reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    mask0 = mask0 and (2.inv())
                }
                // state has no constructor slot. An explicit null throws the exception from
                // Util.unexpectedNull, and a missing key keeps the default.
                2 -> state = componentStateAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("state", "state", reader)
                3 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
            }
        }
        reader.endObject()
        // Both keys present leaves -1 with the low two bits cleared, which is 0xfffffffc. For
        // example, with only range present the mask is -2, bit 1 stays set, and action takes its
        // default.
        val result: Highlight = if (mask0 == 0xfffffffc.toInt()) {
            // All parameters match, construct directly
            Highlight(
                range = range,
                action = action
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Highlight> = this.constructorRef ?:
                    Highlight::class.java.getDeclaredConstructor(HighlightRange::class.java,
                    Action::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // The parameter order must match the constructor fetched above: both values, the mask,
            // then null for the marker.
            localConstructor.newInstance(
                range,
                action,
                mask0, /*DefaultConstructorMarker*/null)
        }
        // state and styles are applied after construction, with the same presence rules as in the
        // other adapters.
        result.state = state ?: result.state
        if (stylesSet) {
            result.styles = styles
        }
        return result
    }

    /**
     * Writes all four names in a fixed order. A null Highlight throws unless the adapter is
     * wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Highlight?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("range")
        nullableHighlightRangeAdapter.toJson(writer, value_.range)
        writer.name("on_tap")
        nullableActionAdapter.toJson(writer, value_.action)
        writer.name("state")
        componentStateAdapter.toJson(writer, value_.state)
        writer.name("styles")
        nullableMapOfStringStyleAdapter.toJson(writer, value_.styles)
        writer.endObject()
    }
}
