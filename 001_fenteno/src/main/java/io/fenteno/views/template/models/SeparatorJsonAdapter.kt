/*
 * Converts Separator objects to and from JSON objects with Moshi, passing each field to an adapter
 * fetched from the Moshi instance at construction. fromJson reads the keys into locals and builds
 * a Separator from isHorizontal, its only constructor value. It then assigns the other properties
 * onto the new object. toJson writes all eight keys in a fixed order. The cached reflective
 * constructor is the only state kept between calls.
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

class SeparatorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Separator>() {
    /**
     * The key order fixes the index that selectName returns, so the when branches in fromJson must
     * match it; "on_tap" fills the action property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("is_horizontal", "on_tap",
        "actions", "expand_to_fill", "focusable", "type", "state", "styles")

    /**
     * One Boolean adapter serves is_horizontal, expand_to_fill and focusable, since all three are
     * nullable Booleans.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "isHorizontal")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
        emptySet(), "action")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Action::class.java), emptySet(), "actions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> = moshi.adapter(ComponentState::class.java,
        emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
            String::class.java, Style::class.java), emptySet(), "styles")

    /**
     * Filled on the first read that lacks "is_horizontal" and reused after that; Volatile makes
     * the stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<Separator>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Separator").append(')')
    }

    override fun fromJson(reader: JsonReader): Separator {
        var isHorizontal: Boolean? = null
        // Starts with every bit set; bit 0 is cleared once "is_horizontal" is read, even if its
        // value is null, so a bit still set means the constructor default should apply.
        var mask0 = -1
        var action: Action? = null
        var isActionSet = false
        var actions: List<Action>? = null
        var isActionsSet = false
        var expandToFill: Boolean? = null
        var isExpandToFillSet = false
        var focusable: Boolean? = null
        var isFocusableSet = false
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        var isStylesSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unmatched name unconsumed, so the name and its value
                    // are both skipped and unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    isHorizontal = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000001).inv()
                }
                1 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    // The flag lets an explicit JSON null overwrite the property, while an absent
                    // key keeps Separator's own value.
                    isActionSet = true
                }
                2 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    isActionsSet = true
                }
                3 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    isExpandToFillSet = true
                }
                4 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    isFocusableSet = true
                }
                5 -> {
                    // type and state must not be null, so a JSON null for either throws with the
                    // key named in the error.
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                }
                6 -> {
                    state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "state", "state", reader)
                }
                7 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    isStylesSet = true
                }
            }
        }
        reader.endObject()

        // When "is_horizontal" is read, mask0 becomes -1 with bit 0 cleared, which is 0xfffffffe,
        // and the plain constructor gets the value even if it is null; when the key is absent,
        // mask0 stays -1 and the else branch lets isHorizontal take its default.
        val result: Separator = if (mask0 == 0xfffffffe.toInt()) {
            Separator(isHorizontal)
        } else {
            var constructorRef = this.constructorRef
            if (constructorRef == null) {
                // Looks up the constructor that takes the value, an int mask and the marker type,
                // which is the form Kotlin uses for calls relying on default arguments; the null
                // passed below fills the marker slot.
                constructorRef = Separator::class.java.getDeclaredConstructor(Boolean::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructorRef
            }

            constructorRef.newInstance(isHorizontal, mask0, null)
        }
        if (isActionSet) {
            result.action = action
        }
        if (isActionsSet) {
            result.actions = actions
        }
        if (isExpandToFillSet) {
            result.expandToFill = expandToFill
        }
        if (isFocusableSet) {
            result.focusable = focusable
        }
        // A null local here can only mean the key was absent, because the reads above reject null,
        // so the object's existing value is kept.
        result.type = type ?: result.type
        result.state = state ?: result.state
        if (isStylesSet) {
            result.styles = styles
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: Separator?) {
        // A null value is rejected; callers that need null output wrap this adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All keys are written in the order of options, null values included; the writer's
        // serializeNulls setting decides whether those nulls appear.
        writer.name("is_horizontal")
        nullableBooleanAdapter.toJson(writer, value_.isHorizontal)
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
