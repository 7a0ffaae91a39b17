/*
 * Converts PageControl objects to and from JSON with Moshi, storing the on_tap key in the action
 * property and delegating each value to a per-type adapter held in a field. fromJson reads each
 * key once into locals, creates a PageControl through its no-argument constructor, then copies
 * over only the values whose keys appeared, so absent keys keep the constructor's defaults. toJson
 * writes all seven properties back in a fixed order.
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

class PageControlJsonAdapter(moshi: Moshi) : JsonAdapter<PageControl>() {
    /**
     * Returns the fixed label GeneratedJsonAdapter(PageControl).
     */
    override fun toString(): String {
        val builderSize = "GeneratedJsonAdapter".count() + "PageControl".count() + 2
        val stringBuilder = StringBuilder(builderSize)
        val builderAction: StringBuilder.() -> Unit = {
            append("GeneratedJsonAdapter")
            append('(')
            append("PageControl")
            append(')')
        }

        return stringBuilder.apply(builderAction).toString()
    }

    /**
     * Indices from selectName follow this key order, and each when branch in fromJson is numbered
     * to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "on_tap", "actions", "expand_to_fill", "focusable",
        "type", "state", "styles"
    )

    private val nullableActionAdapter: JsonAdapter<Action?> = AdapterFactory.adapter(moshi, Action::class.java,
        "action", "moshi.adapter(Action::cl\u2026    emptySet(), \"action\")")

    private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> = AdapterFactory.adapter(moshi,
        Types.newParameterizedType(List::class.java, Action::class.java), "actions",
        "moshi.adapter(Types.newP\u2026tySet(),\n      \"actions\")")

    /**
     * Shared by expand_to_fill and focusable.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = AdapterFactory.adapter(moshi,
        Boolean::class.javaObjectType, "expandToFill", "moshi.adapter(Boolean::c\u2026ptySet(), \"expandToFill\")")

    private val stringAdapter: JsonAdapter<String> = AdapterFactory.adapter(moshi, String::class.java, "type",
        "moshi.adapter(String::cl\u2026emptySet(),\n      \"type\")")

    private val componentStateAdapter: JsonAdapter<ComponentState> = AdapterFactory.adapter(moshi,
        ComponentState::class.java, "state", "moshi.adapter(ComponentS\u2026ava, emptySet(), \"state\")")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> = AdapterFactory.adapter(moshi,
        Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java), "styles",
        "moshi.adapter(Types.newP\u2026a), emptySet(), \"styles\")")

    override fun fromJson(reader: JsonReader): PageControl {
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
        // No bit mask is needed because PageControl takes no constructor arguments; each Set flag
        // alone records whether its key appeared, even with a null value.
        var stylesSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                1 -> {
                    actions = nullableListOfActionAdapter.fromJson(reader)
                    actionsSet = true
                }
                2 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                3 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                4 -> {
                    type = stringAdapter.fromJson(reader)
                    // A JSON null for type or state throws at once, so after the loop a null local
                    // means only that the key was missing.
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                }
                5 -> {
                    state = componentStateAdapter.fromJson(reader)
                    if (state == null) {
                        throw Util.unexpectedNull("state", "state", reader)
                    }
                }
                6 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
                else -> {}
            }
        }
        reader.endObject()
        // Inside apply the unqualified names refer to the locals, which shadow the receiver's
        // properties, hence the explicit this on each target.
        return PageControl().apply {
            // A present key overwrites the default even with null; e.g. "on_tap": null sets action
            // to null, while omitting on_tap keeps the default.
            this.action = if (actionSet) action else this.action
            this.actions = if (actionsSet) actions else this.actions
            if (expandToFillSet) {
                this.expandToFill = expandToFill
            }
            if (focusableSet) {
                this.focusable = focusable
            }
            this.type = type ?: this.type
            this.state = state ?: this.state
            if (stylesSet) {
                this.styles = styles
            }
        }
    }

    override fun toJson(writer: JsonWriter, value: PageControl?) {
        // Null input is rejected; wrap the adapter with nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, nulls included; the writer's serializeNulls setting decides
        // whether null pairs are emitted.
        writer.beginObject()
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
