package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState
import java.lang.reflect.Constructor

/**
 * Video receives videoUrl, isMuted, contentMode and repeat through its constructor. Every other field is
 * assigned as a property after construction.
 */
internal class VideoJsonAdapter(moshi: Moshi) : JsonAdapter<Video>() {
  /**
   * Positions in this list drive the fromJson branches. "on_tap" fills the action property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("video_url", "is_muted",
      "content_mode", "on_tap", "actions", "expand_to_fill", "focusable", "type", "state", "styles", "repeat")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "videoUrl")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isMuted")

  private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
      emptySet(), "action")

  private val nullableListOfActionAdapter: JsonAdapter<List<Action>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Action::class.java), emptySet(),
      "actions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val componentStateAdapter: JsonAdapter<ComponentState> =
      moshi.adapter(ComponentState::class.java, emptySet(), "state")

  private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Style::class.java), emptySet(), "styles")

  /**
   * Caches the defaults constructor lookup. Two threads may race and both look it up, which only
   * repeats the same reflection call.
   */
  @Volatile
  private var constructorRef: Constructor<Video>? = null

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Video").append(')') }

  override fun fromJson(reader: JsonReader): Video {
    var videoUrl: String? = null
    // isMuted and repeat hold placeholders for the primitive parameters: when a key is missing,
    // its bit stays set and the constructor default replaces the false.
    var isMuted: Boolean? = false
    var contentModeValue: String? = null
    var action: Action? = null
    var action_set = false
    var actions: List<Action>? = null
    var actions_set = false
    var expandToFill: Boolean? = null
    var expand_to_fill_set = false
    var focusable: Boolean? = null
    var focusable_set = false
    var type: String? = null
    var state: ComponentState? = null
    var styles: Map<String, Style>? = null
    var styles_set = false
    var repeat: Boolean? = false
    // mask0 starts with every bit set. Reading video_url, is_muted, content_mode or repeat clears
    // bit 0, 1, 2 or 3. A JSON null video_url is passed as null rather than replaced by the
    // default; the other three are non-null and reject it.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          videoUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          isMuted = nullableBooleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isMuted",
              "is_muted", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          contentModeValue = nullableStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "contentMode", "content_mode", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          action = nullableActionAdapter.fromJson(reader)
          action_set = true
        }
        4 -> {
          actions = nullableListOfActionAdapter.fromJson(reader)
          actions_set = true
        }
        5 -> {
          expandToFill = nullableBooleanAdapter.fromJson(reader)
          expand_to_fill_set = true
        }
        6 -> {
          focusable = nullableBooleanAdapter.fromJson(reader)
          focusable_set = true
        }
        7 -> {
          // type and state reject an explicit JSON null with a JsonDataException. An absent key
          // keeps the value Video assigns itself.
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
        }
        8 -> {
          state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state",
              "state", reader)
        }
        9 -> {
          styles = nullableMapOfStringStyleAdapter.fromJson(reader)
          styles_set = true
        }
        10 -> {
          repeat = nullableBooleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("repeat",
              "repeat", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All four constructor parameters present: use the primary constructor directly
    val result = if (mask0 == 0xfffffff0.toInt()) {
      Video(
        videoUrl = videoUrl,
        isMuted = isMuted!!,
        contentMode = contentModeValue!!,
        repeat = repeat!!
      )
    } else {
      // A set bit tells the Kotlin defaults constructor to use that parameter's default. For
      // example, only video_url present gives mask0 = 0xfffffffe, so isMuted, contentMode and
      // repeat take their defaults. The trailing null fills the marker parameter. Boolean is
      // looked up as its primitive type because isMuted and repeat are non-null.
      val localConstructor: Constructor<Video> = this.constructorRef ?:
          Video::class.java.getDeclaredConstructor(String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          videoUrl,
          isMuted,
          contentModeValue,
          repeat,
          mask0,
          null
      )
    }
    // As in Style, a flag set by an explicit JSON null overwrites the property with null. An
    // absent key leaves the constructor's value.
    if (action_set) {
      result.action = action
    }
    if (actions_set) {
      result.actions = actions
    }
    if (expand_to_fill_set) {
      result.expandToFill = expandToFill
    }
    if (focusable_set) {
      result.focusable = focusable
    }
    result.type = type ?: result.type
    result.state = state ?: result.state
    if (styles_set) {
      result.styles = styles
    }
    return result
  }

  /**
   * A null Video is rejected. Wrap with nullSafe() to write nullable values.
   */
  override fun toJson(writer: JsonWriter, value_: Video?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("video_url")
    nullableStringAdapter.toJson(writer, value_.videoUrl)
    writer.name("is_muted")
    nullableBooleanAdapter.toJson(writer, value_.isMuted)
    writer.name("content_mode")
    nullableStringAdapter.toJson(writer, value_.contentMode)
    writer.name("repeat")
    nullableBooleanAdapter.toJson(writer, value_.repeat)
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
