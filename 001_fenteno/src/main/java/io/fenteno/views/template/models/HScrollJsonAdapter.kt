/*
 * Reads and writes HScroll objects as JSON through Moshi, using the same eight keys and the same
 * logic as the Frame adapter. fromJson selects each key by its index in options, decodes the value
 * with the adapter for that property's type, and remembers which nullable keys were present. It
 * then applies only those keys to a freshly constructed HScroll. toJson emits every key in the
 * same fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import io.fenteno.ext.ComponentState

internal class HScrollJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HScroll>() {
    private val options: JsonReader.Options = JsonReader.Options.of("components",
            "on_tap", "actions", "expand_to_fill", "focusable", "type", "state", "styles")

    /**
     * The declared element type here is non-null Component, even though the field name says
     * nullable. The third argument to moshi.adapter only names the property in Moshi's error
     * messages.
     */
    private val nullableListOfNullableComponentAdapter: JsonAdapter<List<Component>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java),
            emptySet(), "components")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java),
            emptySet(), "actions")

    /**
     * Shared by expand_to_fill and focusable. The boxed class lets a JSON null decode to null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "expandToFill")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
            moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java),
            emptySet(), "styles")

    override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("HScroll").append(')') }

    override fun fromJson(reader: JsonReader): HScroll {
        // Flags such as componentsSet record presence. An input like {"components": null} clears
        // the default, while {} keeps it.
        var components: List<Component>? = null
        var componentsSet = false
        var action: Action? = null
        var actionSet = false
        var actions: List<Action>? = null
        var actionsSet = false
        var expandToFill: Boolean? = null
        var expandToFillSet = false
        var focusable: Boolean? = null
        var focusableSet = false
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        var stylesSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            // Branch numbers must stay aligned with the order of names in options. Keys that do
            // not match any name return -1 and are skipped, so extra fields never fail parsing.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    components = nullableListOfNullableComponentAdapter.fromJson(reader)
                    componentsSet = true
                }
                1 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                2 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    actionsSet = true
                }
                3 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                4 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                // type and state cannot be set to null. An explicit null aborts parsing with the
                // exception from Util.unexpectedNull, and an absent key is tolerated.
                5 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                6 -> state = componentStateAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("state", "state", reader)
                7 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
            }
        }
        reader.endObject()
        // The object is built first and then filled in, so properties left untouched keep
        // HScroll's own initial values.
        val result = HScroll()
        if (componentsSet) {
            result.components = components
        }
        if (actionSet) {
            result.action = action
        }
        if (actionsSet) {
            result.actions = actions
        }
        if (expandToFillSet) {
            result.expandToFill = expandToFill
        }
        if (focusableSet) {
            result.focusable = focusable
        }
        // When type or state was absent, the local is null, and the elvis keeps the default
        // already held by result.
        result.type = type ?: result.type
        result.state = state ?: result.state
        if (stylesSet) {
            result.styles = styles
        }
        return result
    }

    /**
     * A null value throws. Wrapping the adapter with nullSafe() handles nulls before they reach
     * this method.
     */
    override fun toJson(writer: JsonWriter, value_: HScroll?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All eight names are written unconditionally. Null properties are emitted or dropped
        // according to the writer's serializeNulls setting.
        writer.name("components")
        nullableListOfNullableComponentAdapter.toJson(writer, value_.components)
        writer.name("on_tap")
        nullableActionAdapter.toJson(writer, value_.action)
        writer.name("actions")
        nullableListOfActionAdapter.toJson(writer, value_.actions)
        writer.name("expand_to_fill")
        nullableBooleanAdapter.toJson(writer, value_.expandToFill)
        writer.name("focusable")
        nullableBooleanAdapter.toJson(writer, value_.focusable)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("state")
        componentStateAdapter.toJson(writer, value_.state)
        writer.name("styles")
        nullableMapOfStringStyleAdapter.toJson(writer, value_.styles)
        writer.endObject()
    }
}
