/*
 * Converts between JSON objects and Spacer values with Moshi, delegating each property to an
 * adapter for its type that is built once from the supplied Moshi. fromJson reads keys in any
 * order into locals and only then builds a Spacer with the no-arg constructor, so properties whose
 * keys are absent keep that constructor's defaults. toJson writes all seven properties in one
 * fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState

public class SpacerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Spacer>() {
  /**
   * selectName returns a position in this list, and the when branches in fromJson depend on that
   * position, so the list and the branches must be reordered together; "on_tap" fills the action
   * property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("on_tap", "actions", "expand_to_fill",
      "focusable", "type", "state", "styles")

  private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
      emptySet(),
      "action")

  private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java), emptySet(),
      "actions")

  /**
   * One Boolean? adapter is shared by expand_to_fill and focusable, as both read and write the
   * same type.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "expandToFill")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val componentStateAdapter: JsonAdapter<ComponentState> =
      moshi.adapter(ComponentState::class.java, emptySet(), "state")

  private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Style::class.java), emptySet(), "styles")

  public override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Spacer").append(')') }

  public override fun fromJson(reader: JsonReader): Spacer {
    var action: Action? = null
    // Each flag records that the key appeared, so an explicit JSON null overwrites the default
    // with null, while an absent key leaves the default in place; {"focusable":null} sets
    // focusable to null, but {} keeps it.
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
        // type and state may be left out, but a JSON null for either throws unexpectedNull, which
        // names the field and reader path.
        4 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        5 -> state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state",
            "state", reader)
        6 -> {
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
    // All properties are applied only after endObject succeeds, so a malformed object throws
    // before any Spacer is built.
    val result = Spacer()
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
    // type and state need no flag, because a read value can never be null here; the elvis keeps
    // the default only when the key was missing.
    result.type = type ?: result.type
    result.state = state ?: result.state
    if (stylesSet) {
      result.styles = styles
    }
    return result
  }

  public override fun toJson(writer: JsonWriter, value_: Spacer?) {
    // A null Spacer is rejected outright; callers that need null output wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The key order here matches the options list, though fromJson accepts the keys in any order.
    writer.beginObject()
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
