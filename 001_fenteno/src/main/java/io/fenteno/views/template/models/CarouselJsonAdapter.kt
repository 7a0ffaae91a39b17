/*
 * Converts a Carousel to and from a JSON object with Moshi, handing each value to a per-type
 * adapter obtained once in the constructor. Reading matches each key against a fixed option list
 * and keeps the value in a local. Eight values feed the constructor, and a bitmask records which
 * of those keys appeared. The other eight are assigned to properties afterwards, but only if their
 * key appeared. When all eight constructor keys are present the plain constructor runs; otherwise
 * a defaults-aware constructor is found by reflection once and cached. Writing emits all sixteen
 * keys in a fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState
import java.lang.reflect.Constructor

class CarouselJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Carousel>() {
    /**
     * The position of each key in this list is the index selectName returns below, so reordering
     * keys means renumbering the when branches; the on_tap key feeds the action property.
     */
    private val options: Options = Options.of("page_control", "space_between_tiles", "bounces",
        "page_control_position", "tile_width", "autoplay", "interval", "infinite", "components",
        "on_tap", "actions", "expand_to_fill", "focusable", "type", "state", "styles")

    private val nullablePageControlAdapter: JsonAdapter<PageControl?> =
        moshi.adapter(PageControl::class.java, emptySet(), "pageControl")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "spaceBetweenTiles")

    /**
     * Shared by five keys: bounces, autoplay, infinite, expand_to_fill and focusable.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "bounces")

    /**
     * Shared by page_control_position and tile_width.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "pageControlPosition")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "interval")

    private val nullableListOfNullableComponentAdapter: JsonAdapter<List<Component?>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java), emptySet(), "components")

    private val nullableActionAdapter: JsonAdapter<Action?> =
        moshi.adapter(Action::class.java, emptySet(), "action")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java), emptySet(), "actions")

    /**
     * Non-null adapters for type and state: a JSON null for either key throws during reading
     * instead of being stored.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
        moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java), emptySet(), "styles")

    /**
     * Looked up on the first read that lacks a constructor key and reused afterwards; concurrent
     * first reads may each look it up and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<Carousel>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Carousel)"

    override fun fromJson(reader: JsonReader): Carousel {
        var pageControl: PageControl? = null
        var spaceBetweenTiles: Int? = null
        var bounces: Boolean? = null
        var pageControlPosition: String? = null
        var tileWidth: String? = null
        var autoplay: Boolean? = null
        var interval: Long? = null
        var infinite: Boolean? = null
        var components: List<Component?>? = null
        // The _set flags tell an absent key apart from an explicit JSON null. An absent key keeps
        // the property's default, while an explicit null overwrites it with null.
        var components_set = false
        var action: Action? = null
        var action_set = false
        var actions: List<Action>? = null
        var actions_set = false
        var expandToFill: Boolean? = null
        var expandToFill_set = false
        var focusable: Boolean? = null
        var focusable_set = false
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        var styles_set = false
        // Each cleared bit marks a constructor parameter that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again and its last value wins; -1 means the key is not in the
            // options list, and its whole value is skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    pageControl = nullablePageControlAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    spaceBetweenTiles = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    bounces = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    pageControlPosition = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    tileWidth = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    autoplay = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    interval = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    infinite = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    components = nullableListOfNullableComponentAdapter.fromJson(reader)
                    components_set = true
                }
                9 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    action_set = true
                }
                10 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    actions_set = true
                }
                11 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFill_set = true
                }
                12 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusable_set = true
                }
                // type and state carry no flag: an absent key leaves them null here, which later
                // keeps the object's own value.
                13 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                14 -> state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader)
                15 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    styles_set = true
                }
            }
        }
        reader.endObject()
        val result_: Carousel
        // -256 has every bit set except the low eight, so all eight constructor keys were seen.
        // Example: if only tile_width is missing, bit 0x10 stays set, mask0 is -240 and the
        // reflective branch runs.
        if (mask0 == -256) {
            result_ = Carousel(pageControl, spaceBetweenTiles, bounces, pageControlPosition, tileWidth,
                autoplay, interval, infinite)
        } else {
            // Missing parameters fall back to their defaults through the synthetic constructor
            val localConstructor: Constructor<Carousel> = this.constructorRef
                ?: Carousel::class.java.getDeclaredConstructor(PageControl::class.java,
                    Int::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
                    String::class.java, Boolean::class.javaObjectType, Long::class.javaObjectType,
                    Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which of the eight arguments to replace with
            // defaults, so a missing key's null here is ignored; an explicit JSON null cleared its
            // bit and stays null. The trailing null fills the marker parameter.
            result_ = localConstructor.newInstance(pageControl, spaceBetweenTiles, bounces,
                pageControlPosition, tileWidth, autoplay, interval, infinite, mask0, null)
        }
        // Applied after construction because these eight properties are not constructor
        // parameters; a property whose key was absent is reassigned its own current value.
        result_.let {
            it.components = if (components_set) components else it.components
            it.action = if (action_set) action else it.action
            it.actions = if (actions_set) actions else it.actions
            it.expandToFill = if (expandToFill_set) expandToFill else it.expandToFill
            it.focusable = if (focusable_set) focusable else it.focusable
            // The elvis keeps the constructed value when the key was absent; an explicit null
            // never reaches here because it throws during reading.
            it.type = type ?: it.type
            it.state = state ?: it.state
            it.styles = if (styles_set) styles else it.styles
        }
        return result_
    }

    /**
     * Every key is written even when its value is null; whether a null pair actually appears
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: Carousel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("page_control")
        nullablePageControlAdapter.toJson(writer, value_.pageControl)
        writer.name("space_between_tiles")
        nullableIntAdapter.toJson(writer, value_.spaceBetweenTiles)
        writer.name("bounces")
        nullableBooleanAdapter.toJson(writer, value_.bounces)
        writer.name("page_control_position")
        nullableStringAdapter.toJson(writer, value_.pageControlPosition)
        writer.name("tile_width")
        nullableStringAdapter.toJson(writer, value_.tileWidth)
        writer.name("autoplay")
        nullableBooleanAdapter.toJson(writer, value_.autoplay)
        writer.name("interval")
        nullableLongAdapter.toJson(writer, value_.interval)
        writer.name("infinite")
        nullableBooleanAdapter.toJson(writer, value_.infinite)
        writer.name("components")
        nullableListOfNullableComponentAdapter.toJson(writer, value_.components)
        // The action property is written under on_tap, matching the key read at index 9.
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
