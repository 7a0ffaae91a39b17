/*
 * Converts between JSON objects and Label values with Moshi, reading fields by their snake_case
 * keys and writing all of them back in a fixed order. The options list, the per-type delegate
 * adapters and the cached constructor are shared by fromJson and toJson, and the index that
 * selectName returns from options picks the branch that fills each local. The five constructor
 * parameters are tracked in a bit mask so a Label can be built with Kotlin defaults for any that
 * were absent. The other properties are assigned on the built object afterwards.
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

class LabelJsonAdapter(moshi: Moshi) : JsonAdapter<Label>() {
    /**
     * The position of each key here is the index selectName returns, so reordering this list must
     * be matched in the when branches of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text",
            "intro_price_text", "plan_vendor_id", "highlights", "countdown_in_seconds",
            "on_tap", "actions", "expand_to_fill", "focusable", "type", "state", "styles")

    /**
     * One String adapter serves text, intro_price_text and plan_vendor_id, since all three are
     * nullable strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "text")

    private val nullableListOfHighlightAdapter: JsonAdapter<List<Highlight>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Highlight::class.java),
            emptySet(), "highlights")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "countdownInSeconds")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java),
            emptySet(), "actions")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "expandToFill")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
            moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Style::class.java), emptySet(), "styles")

    /**
     * Holds the defaults constructor after its first reflective lookup so later reads skip
     * getDeclaredConstructor; it stays null for as long as every read supplies all five
     * constructor keys.
     */
    @Volatile
    private var constructorRef: Constructor<Label>? = null

    /**
     * The capacity 27 matches the built text: 21 characters of prefix, 5 of the name and 1 closing
     * parenthesis.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Label").append(')')
    }

    override fun fromJson(reader: JsonReader): Label {
        var text: String? = null
        var introText: String? = null
        var planVendorId: String? = null
        var highlights: List<Highlight>? = null
        var countdownInSeconds: Long? = null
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
        // Starts with every bit set. Bits 0 to 4 stand for text, introText, planVendorId,
        // highlights and countdownInSeconds, and each is cleared when its key is read, even when
        // the JSON value is null, so the constructor takes that null instead of its default.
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
                    text = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    introText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    planVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    highlights = nullableListOfHighlightAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    countdownInSeconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    // The on_tap key fills the action property. The Set flag, rather than a null
                    // check, records that the key appeared, so an explicit null still overwrites
                    // the property later.
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                6 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    actionsSet = true
                }
                7 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                8 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                // type is non-null, so a JSON null fails here with a message naming the key and
                // reader path, while an absent key leaves the object's own value in place.
                9 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                      "type", reader)
                10 -> state = componentStateAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("state", "state", reader)
                11 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
            }
        }
        reader.endObject()
        // 0xffffffe0 is the mask with only bits 0 to 4 cleared, meaning all five keys appeared.
        // Example: if only text and highlights were read, mask0 is -1 with bits 0 and 3 cleared,
        // giving 0xfffffff6, so the defaults path runs and the still-set bits 1, 2 and 4 select
        // defaults for introText, planVendorId and countdownInSeconds.
        val result = if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            Label(text, introText, planVendorId, highlights, countdownInSeconds)
        } else {
            // Reflectively invoke the synthetic defaults constructor (includes DefaultConstructorMarker)
            val constructor = this.constructorRef ?:
                Label::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, List::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask fills the Int parameter and null fills the DefaultConstructorMarker slot,
            // matching the synthetic constructor's signature.
            constructor.newInstance(text, introText, planVendorId, highlights, countdownInSeconds,
                    mask0, null)
        }
        // Properties outside the constructor are assigned only when their key appeared, keeping
        // whatever value Label gives them otherwise.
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
        // A read can never leave type or state null, so the elvis keeps the object's value only
        // when the key was missing.
        result.type = type ?: result.type
        result.state = state ?: result.state
        if (stylesSet) {
            result.styles = styles
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value: Label?) {
        // A null Label is rejected here; callers that need null output wrap this adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All twelve keys are written in options order. Null properties are still passed to their
        // nullable adapters, so whether they appear in the output depends on the writer's
        // serializeNulls setting.
        writer.name("text")
        nullableStringAdapter.toJson(writer, value.text)
        writer.name("intro_price_text")
        nullableStringAdapter.toJson(writer, value.introText)
        writer.name("plan_vendor_id")
        nullableStringAdapter.toJson(writer, value.planVendorId)
        writer.name("highlights")
        nullableListOfHighlightAdapter.toJson(writer, value.highlights)
        writer.name("countdown_in_seconds")
        nullableLongAdapter.toJson(writer, value.countdownInSeconds)
        writer.name("on_tap")
        nullableActionAdapter.toJson(writer, value.action)
        writer.name("actions")
        nullableListOfActionAdapter.toJson(writer, value.actions)
        writer.name("expand_to_fill")
        nullableBooleanAdapter.toJson(writer, value.expandToFill)
        writer.name("focusable")
        nullableBooleanAdapter.toJson(writer, value.focusable)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("state")
        componentStateAdapter.toJson(writer, value.state)
        writer.name("styles")
        nullableMapOfStringStyleAdapter.toJson(writer, value.styles)
        writer.endObject()
    }
}
