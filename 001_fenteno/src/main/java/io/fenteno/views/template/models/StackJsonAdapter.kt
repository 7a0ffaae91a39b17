/*
 * Converts between JSON objects and Stack values, where the "type" string decides whether a VStack
 * or an HStack is built. fromJson reads every known key into locals, skips unknown keys, and only
 * after the object closes picks the subclass and copies across the values whose keys were present.
 * Absent keys keep the chosen subclass's defaults, and an explicit null overwrites them, except
 * for type and state, which reject null. toJson writes the eight properties in a fixed order
 * through the same per-type adapters, each created once from the Moshi passed in.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState

public class StackJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Stack>() {
  /**
   * selectName returns the position of a name in this list, and the when branches in fromJson are
   * numbered to match, so changing the order here means renumbering them too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("components", "on_tap", "actions",
      "expand_to_fill", "focusable", "type", "state", "styles")

  /**
   * Both the list and its elements may be null, so a JSON array such as [null] is kept as a list
   * holding one null component.
   */
  private val nullableListOfNullableComponentAdapter: JsonAdapter<List<Component?>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java), emptySet(),
      "components")

  private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
      emptySet(), "action")

  private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java), emptySet(),
      "actions")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "expandToFill")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val componentStateAdapter: JsonAdapter<ComponentState> =
      moshi.adapter(ComponentState::class.java, emptySet(), "state")

  private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Style::class.java), emptySet(), "styles")

  public override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Stack").append(')') }

  public override fun fromJson(reader: JsonReader): Stack {
    var components: List<Component?>? = null
    // Each Set flag tells an absent key apart from one that held null: with {"components":null}
    // the flag is true and components becomes null, while with {} the subclass default stays.
    var componentsSet: Boolean = false
    var action: Action? = null
    var actionSet: Boolean = false
    var actions: List<Action>? = null
    var actionsSet: Boolean = false
    var expandToFill: Boolean? = null
    var expandToFillSet: Boolean = false
    var focusable: Boolean? = null
    var focusableSet: Boolean = false
    var type: String? = null
    var state: ComponentState? = null
    var styles: Map<String, Style>? = null
    var stylesSet: Boolean = false

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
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
        // A missing type or state is allowed, but a JSON null for either throws unexpectedNull,
        // naming the field and the reader path.
        5 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        6 -> state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state",
            "state", reader)
        7 -> {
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
    // Values are applied only after endObject, so a malformed object fails before any Stack is
    // built. As in StackView, any type other than "vstack" is horizontal.
    val result = if (type == "vstack") VStack() else HStack()
    // Tracing {"type":"vstack","components":[],"x":1}: "x" is skipped, a VStack is built, and its
    // components become an empty list; {"focusable":false} yields an HStack whose type keeps the
    // HStack default.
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
    // A read type or state is never null, so the elvis keeps the subclass default only when the
    // key was absent.
    result.type = type ?: result.type
    result.state = state ?: result.state
    if (stylesSet) {
      result.styles = styles
    }
    return result
  }

  public override fun toJson(writer: JsonWriter, value_: Stack?) {
    // Null input is refused here; nullSafe() is the route for writing nullable Stack values.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options list, and type is written from the value
    // itself, not from its subclass.
    writer.beginObject()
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
