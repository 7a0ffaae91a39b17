/*
 * Converts an Image to and from JSON, mapping snake_case keys onto three constructor parameters
 * and seven properties that are set after construction. fromJson collects each key into a local.
 * It tracks the constructor parameters it has seen in a bitmask and the properties it has seen in
 * Set flags. It then builds the object through the primary constructor or through a cached
 * reflective default-argument constructor. Both paths then apply the same property assignments, so
 * a property whose key is absent keeps the value the Image constructor gave it. toJson writes all
 * ten keys in a fixed order, and each value goes through an adapter taken from the shared Moshi
 * instance.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.views.presentation.models.ImageSize

import io.fenteno.ext.ComponentState

import java.lang.reflect.Constructor

/**
 * ```
 * {
 *   "image_url": "string",
 *   "content_mode": "string",
 *   "sizes": [
 *     {}
 *   ]
 * }
 * ```
 */
@Suppress("UNCHECKED_CAST")
class ImageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Image>() {
    /**
     * The position in this list is the index selectName returns, so it must stay aligned with the
     * when branches in fromJson, from 0 for image_url through 9 for styles.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        IMAGE_URL,
        CONTENT_MODE,
        SIZES,
        ON_TAP,
        ACTIONS,
        EXPAND_TO_FILL,
        FOCUSABLE,
        TYPE,
        STATE,
        STYLES,
    )

    /**
     * Shared by image_url and content_mode, and both of them accept a JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "imageUrl",
    )

    private val nullableListOfImageSizeAdapter: JsonAdapter<List<ImageSize>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            ImageSize::class.java,
        ),
        emptySet(),
        SIZES,
    )

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(
        Action::class.java,
        emptySet(),
        "action",
    )

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            Action::class.java,
        ),
        emptySet(),
        ACTIONS,
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(
        Boolean::class.javaObjectType,
        emptySet(),
        "expandToFill",
    )

    /**
     * These are non-null adapters for type and state, so fromJson rejects a JSON null for either
     * key instead of storing it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        TYPE,
    )

    private val componentStateAdapter: JsonAdapter<ComponentState> = moshi.adapter(
        ComponentState::class.java,
        emptySet(),
        STATE,
    )

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Style::class.java,
        ),
        emptySet(),
        STYLES,
    )

    @Volatile
    private var constructorRef: Constructor<Image>? = null

    override fun toString(): String =
        buildString(27) {
            append("GeneratedJsonAdapter(").append("Image").append(')')
        }

    override fun fromJson(reader: JsonReader): Image {
        var imageUrl: String? = null
        var contentMode: String? = null
        var sizes: List<ImageSize>? = null
        var action: Action? = null
        // The Set flags tell an absent key from an explicit JSON null. Both leave the local null,
        // but only a key that is present overwrites the property after construction.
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
        // Starts with all bits set. Bits 0, 1 and 2 stand for image_url, content_mode and sizes,
        // and each bit is cleared when its key is read, even if the value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    imageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    contentMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    sizes = nullableListOfImageSizeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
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
                // A null type or state fails at once. When the key is absent, the local stays null
                // and the value set by the constructor is kept further down.
                7 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(TYPE, TYPE, reader)
                8 ->
                    state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        STATE,
                        STATE,
                        reader,
                    )
                9 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the low three bits cleared, which happens only when all three
        // constructor keys were read.
        if (mask0 == 0xfffffff8.toInt()) {
// All constructor parameters were present, so the primary constructor is called directly.
            val result = Image(
                imageUrl = imageUrl,
                contentMode = contentMode,
                sizes = sizes,
            )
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
            result.type = type ?: result.type
            result.state = state ?: result.state
            if (stylesSet) {
                result.styles = styles
            }
            return result
        } else {
            // Missing parameters fall back to their defaults through the synthetic constructor.
            @Suppress("DEPRECATION_ERROR")
            val localConstructor = constructorRef ?:
                Image::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // In a Kotlin default-argument constructor, a set mask bit means the default is used.
            // For example, with only image_url present mask0 is 0xfffffffe, so content_mode and
            // sizes take their declared defaults while imageUrl gets the parsed value. The
            // trailing null fills the marker parameter slot.
            val result =
                localConstructor.newInstance(
                    imageUrl,
                    contentMode,
                    sizes,
                    mask0,
                    null,
                ) as Image
            // These assignments mirror the direct path, so both branches produce the same object
            // for the same input.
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
            result.type = type ?: result.type
            result.state = state ?: result.state
            if (stylesSet) {
                result.styles = styles
            }
            return result
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: Image?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, null values included. The writer's null-serialization setting
        // decides whether a null property appears in the output.
        writer.beginObject()
        writer.name(IMAGE_URL)
        nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name(CONTENT_MODE)
        nullableStringAdapter.toJson(writer, value.contentMode)
        writer.name(SIZES)
        nullableListOfImageSizeAdapter.toJson(writer, value.sizes)
        writer.name(ON_TAP)
        nullableActionAdapter.toJson(writer, value.action)
        writer.name(ACTIONS)
        nullableListOfActionAdapter.toJson(writer, value.actions)
        writer.name(EXPAND_TO_FILL)
        nullableBooleanAdapter.toJson(writer, value.expandToFill)
        writer.name(FOCUSABLE)
        nullableBooleanAdapter.toJson(writer, value.focusable)
        writer.name(TYPE)
        // type and state use non-null adapters, so the Image must hold non-null values for them
        // here.
        stringAdapter.toJson(writer, value.type)
        writer.name(STATE)
        componentStateAdapter.toJson(writer, value.state)
        writer.name(STYLES)
        nullableMapOfStringStyleAdapter.toJson(writer, value.styles)
        writer.endObject()
    }

    private companion object {
        const val IMAGE_URL = "image_url"
        const val CONTENT_MODE = "content_mode"
        const val SIZES = "sizes"
        const val ON_TAP = "on_tap"
        const val ACTIONS = "actions"
        const val EXPAND_TO_FILL = "expand_to_fill"
        const val FOCUSABLE = "focusable"
        const val TYPE = "type"
        const val STATE = "state"
        const val STYLES = "styles"
    }
}
