/*
 * Converts Lottie objects to and from JSON objects with Moshi, mapping snake_case keys such as
 * animation_url and on_tap onto the model's properties. fromJson reads each key once and hands its
 * value to a per-type delegate adapter held in a field. It then builds the object through one of
 * two constructors, chosen by which constructor arguments were present, and assigns the remaining
 * properties the JSON actually supplied. toJson writes every property back under the same keys in
 * a fixed order, and the only state kept between calls is a cached reflective constructor.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState
import io.fenteno.managers.AdapterFactory
import java.lang.reflect.Constructor

class LottieJsonAdapter(moshi: Moshi) : JsonAdapter<Lottie>() {
    /**
     * Returns the fixed label GeneratedJsonAdapter(Lottie); the capacity equals that exact length,
     * both names plus two parentheses.
     */
    override fun toString(): String {
        val builderSize = "GeneratedJsonAdapter".count() + "Lottie".count() + 2
        val stringBuilder = StringBuilder(builderSize)
        val builderAction: StringBuilder.() -> Unit = {
            append("GeneratedJsonAdapter")
            append('(')
            append("Lottie")
            append(')')
        }

        return stringBuilder.apply(builderAction).toString()
    }

    /**
     * selectName returns indices in this key order, so the when branches in fromJson must keep the
     * same numbering; adding or moving a key means renumbering them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "animation_url", "repeat", "zoom_to_fill", "on_tap", "actions",
        "expand_to_fill", "focusable", "type", "state", "styles"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = AdapterFactory.adapter(moshi, String::class.java,
        "animationUrl", "moshi.adapter(String::cl\u2026ptySet(), \"animationUrl\")")

    /**
     * This nullable Boolean delegate is shared by repeat, zoom_to_fill, expand_to_fill and
     * focusable.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = AdapterFactory.adapter(moshi,
        Boolean::class.javaObjectType, "repeat", "moshi.adapter(Boolean::c\u2026pe, emptySet(), \"repeat\")")

    private val nullableActionAdapter: JsonAdapter<Action?> = AdapterFactory.adapter(moshi, Action::class.java,
        "action", "moshi.adapter(Action::cl\u2026    emptySet(), \"action\")")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> = AdapterFactory.adapter(moshi,
        Types.newParameterizedType(List::class.java, Action::class.java), "actions",
        "moshi.adapter(Types.newP\u2026tySet(),\n      \"actions\")")

    private val stringAdapter: JsonAdapter<String> = AdapterFactory.adapter(moshi, String::class.java, "type",
        "moshi.adapter(String::cl\u2026emptySet(),\n      \"type\")")

    private val componentStateAdapter: JsonAdapter<ComponentState> = AdapterFactory.adapter(moshi,
        ComponentState::class.java, "state", "moshi.adapter(ComponentS\u2026ava, emptySet(), \"state\")")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> = AdapterFactory.adapter(moshi,
        Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java), "styles",
        "moshi.adapter(Types.newP\u2026a), emptySet(), \"styles\")")

    /**
     * Holds the defaults-aware constructor after the first lookup so later decodes skip
     * reflection; volatile makes a stored value visible to other threads, and a race only repeats
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Lottie>? = null

    override fun fromJson(reader: JsonReader): Lottie {
        var animationUrl: String? = null
        var repeat: Boolean? = null
        var zoomToFill: Boolean? = null
        var action: Action? = null
        var actions: List<Action>? = null
        var expandToFill: Boolean? = null
        var focusable: Boolean? = null
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        var actionSet = false
        var actionsSet = false
        var expandToFillSet = false
        var focusableSet = false
        var stylesSet = false
        // Starts with every bit set; reading animation_url, repeat or zoom_to_fill clears 0x1, 0x2
        // or 0x4, so a bit still set later means that constructor argument was absent.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys missing from options are skipped together with their values, so unknown
                    // fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    animationUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    repeat = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    zoomToFill = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                // The on_tap key fills the action property. Properties outside the constructor
                // track presence with a Set flag instead of the mask, so an explicit JSON null is
                // told apart from an absent key.
                3 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                4 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    actionsSet = true
                }
                5 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                6 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                7 -> {
                    type = stringAdapter.fromJson(reader)
                    // A JSON null for type is rejected here, which means a null type after the
                    // loop can only mean the key was absent.
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                }
                8 -> {
                    state = componentStateAdapter.fromJson(reader)
                    if (state == null) {
                        throw Util.unexpectedNull("state", "state", reader)
                    }
                }
                9 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
                else -> {}
            }
        }
        reader.endObject()
        // -0x8 has every bit set except the low three, meaning all three constructor keys were
        // read, so the public constructor takes the values directly.
        val result = if (mask == -0x8) {
            Lottie(
                animationUrl = animationUrl,
                repeat = repeat,
                zoomToFill = zoomToFill
            )
        } else {
            // Otherwise the Kotlin default-arguments constructor is used, whose int mask marks
            // parameters to default; e.g. JSON with only repeat gives mask = -1 and 0x2.inv() =
            // -3, leaving 0x1 and 0x4 set, so animationUrl and zoomToFill get their declared
            // defaults.
            val localConstructor: Constructor<Lottie> = constructorRef ?: Lottie::class.java.getDeclaredConstructor(
                String::class.java,
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            localConstructor.newInstance(
                animationUrl,
                repeat,
                zoomToFill,
                mask,
                null
            )
        }
        // A present key overwrites the property even with null, while an absent key keeps whatever
        // the constructor set.
        result.action = if (actionSet) action else result.action
        result.actions = if (actionsSet) actions else result.actions
        if (expandToFillSet) {
            result.expandToFill = expandToFill
        }
        if (focusableSet) {
            result.focusable = focusable
        }
        // The value built by the constructor is kept only when the key was missing, since a JSON
        // null already threw during reading.
        result.type = type ?: result.type
        result.state = state ?: result.state
        if (stylesSet) {
            result.styles = styles
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value: Lottie?) {
        // Null input is rejected; callers that need null output wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All keys are written in a fixed order, null values included; the writer's serializeNulls
        // setting decides whether null pairs reach the output.
        writer.beginObject()
        writer.name("animation_url")
        nullableStringAdapter.toJson(writer, value.animationUrl)
        writer.name("repeat")
        nullableBooleanAdapter.toJson(writer, value.repeat)
        writer.name("zoom_to_fill")
        nullableBooleanAdapter.toJson(writer, value.zoomToFill)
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
