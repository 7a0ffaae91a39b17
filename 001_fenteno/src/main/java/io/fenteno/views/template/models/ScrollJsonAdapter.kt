/*
 * Converts Scroll objects to and from JSON objects with Moshi, passing each field to an adapter
 * fetched from the Moshi instance at construction. fromJson reads the keys into locals and builds
 * a Scroll from child and direction, the only constructor values. It then assigns the other
 * properties onto the new object, so the constructor runs before any of them is set. toJson writes
 * all nine keys in a fixed order. The cached reflective constructor is the only state kept between
 * calls.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Direction
import java.lang.reflect.Constructor

internal class ScrollJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Scroll>() {
    /**
     * The key order fixes the index that selectName returns, so the when branches in fromJson must
     * change with any change here; "component" fills child and "on_tap" fills action.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("component", "direction", "on_tap",
        "actions", "expand_to_fill", "focusable", "type", "state", "styles")

    private val nullableComponentAdapter: JsonAdapter<Component?> = moshi.adapter(Component::class.java,
        emptySet(), "child")

    private val nullableDirectionAdapter: JsonAdapter<Direction?> = moshi.adapter(Direction::class.java,
        emptySet(), "direction")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
        emptySet(), "action")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Action::class.java), emptySet(), "actions")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "expandToFill")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> = moshi.adapter(ComponentState::class.java,
        emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
            String::class.java, Style::class.java), emptySet(), "styles")

    /**
     * Filled on the first read that lacks a constructor key and reused after that; Volatile makes
     * the stored reference visible to other threads, and a race between threads only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Scroll>? = null

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Scroll").append(')')
    }

    override fun fromJson(reader: JsonReader): Scroll {
        var child: Component? = null
        // Starts with every bit set; bit 0 is cleared when "component" is read and bit 1 when
        // "direction" is read, so a bit still set marks a constructor argument that takes its
        // default.
        var mask0 = -1
        var direction: Direction? = null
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
                    // selectName returns -1 without consuming an unmatched name, so both the name
                    // and its value must be skipped; unknown keys are therefore ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    child = nullableComponentAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000001).inv()
                }
                1 -> {
                    direction = nullableDirectionAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000002).inv()
                }
                2 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    // The flag is kept apart from the value so that an explicit JSON null still
                    // overwrites the property, while an absent key leaves Scroll's own value in
                    // place.
                    isActionSet = true
                }
                3 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    isActionsSet = true
                }
                4 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    isExpandToFillSet = true
                }
                5 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    isFocusableSet = true
                }
                6 -> {
                    // type must not be null, so a JSON null fails at once with the key named in
                    // the error; if the key appears twice, the last value wins.
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                }
                7 -> {
                    state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "state", "state", reader)
                }
                8 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    isStylesSet = true
                }
            }
        }
        reader.endObject()

        // With both keys present, mask0 is -1 with bits 0 and 1 cleared, which is 0xfffffffc, and
        // the plain constructor is used; for input holding only "component", mask0 is 0xfffffffe,
        // so the else branch passes that mask and direction takes its default.
        val result: Scroll = if (mask0 == 0xfffffffc.toInt()) {
            Scroll(child, direction)
        } else {
            var constructorRef = this.constructorRef
            if (constructorRef == null) {
                // Looks up the constructor that takes the two values, an int mask and the marker
                // type, which is the form Kotlin uses for calls relying on default arguments; the
                // trailing null fills the marker slot.
                constructorRef = Scroll::class.java.getDeclaredConstructor(Component::class.java, Direction::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructorRef
            }

            constructorRef.newInstance(child, direction, mask0, null)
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
        // No flag is needed here: after the null checks above, a null local can only mean the key
        // was absent, so the object's existing value is kept.
        result.type = type ?: result.type
        result.state = state ?: result.state
        if (isStylesSet) {
            result.styles = styles
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value_: Scroll?) {
        if (value_ == null) {
            // A null value is rejected rather than written; callers that need null output wrap
            // this adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written, null ones included, in the same order as options; whether the
        // nulls reach the output depends on the writer's serializeNulls setting.
        writer.name("component")
        nullableComponentAdapter.toJson(writer, value_.child)
        writer.name("direction")
        nullableDirectionAdapter.toJson(writer, value_.direction)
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
