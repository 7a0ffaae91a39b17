/*
 * Converts Style objects to and from JSON objects with snake_case keys, using Moshi. fromJson
 * walks the object once and matches each key by its position in options. It reads the value
 * through one of five shared nested adapters and records both the value and the fact that the key
 * appeared. Only after the object ends does it build a Style with its no-argument constructor and
 * overwrite the properties whose keys were seen. toJson writes all 27 keys in the same order as
 * options, using the same nested adapters.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Takes a Moshi instance only to look up the nested adapters below; fromJson and toJson keep their
 * state in locals, so one instance can serve repeated reads and writes.
 */
internal class StyleJsonAdapter(moshi: Moshi) : JsonAdapter<Style>() {
  /**
   * The position of each name here is the index selectName returns, so the branches 0 to 26 in
   * fromJson depend on this exact order; a new key appended here would come back as 27 and needs a
   * branch with that number.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("alignment", "alpha",
      "background_color", "background_gradient", "border_color", "border_gradient", "border_width",
      "color", "content_mode", "corner_radius", "font", "h_align", "height", "max_height",
      "max_width", "min_height", "min_width", "padding", "proportion", "selected_color", "size",
      "strike", "thickness", "unselected_color", "underline", "v_align", "width")

  /**
   * One adapter serves all eighteen string-valued keys, from alignment to width; the field name
   * passed is only what Moshi reports if the lookup fails.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "alignment")

  /**
   * javaObjectType asks for the boxed Float, so a JSON null reads as null instead of failing; this
   * adapter serves alpha, border_width, corner_radius, padding and thickness.
   */
  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "alpha")

  /**
   * Used for both background_gradient and border_gradient, which share the BackgroundGradient
   * type.
   */
  private val nullableBackgroundGradientAdapter: JsonAdapter<BackgroundGradient?> =
      moshi.adapter(BackgroundGradient::class.java, emptySet(), "backgroundGradient")

  private val nullableFontAdapter: JsonAdapter<Font?> = moshi.adapter(Font::class.java, emptySet(),
      "font")

  /**
   * proportion is the only key read as Double rather than Float.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "proportion")

  /**
   * The 27 is the builder's initial capacity: 21 characters of prefix, 5 for the type name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Style").append(')') }

  /**
   * Each key gets a value variable and a _set flag, which separates an absent key from one whose
   * value is JSON null. For {"alpha": null, "size": "large"} both flags become true, so the result
   * has alpha set to null and size set to "large". Every other property keeps whatever Style()
   * assigns. If a key appears twice, the later value wins because its branch simply overwrites. If
   * a nested adapter throws, the exception propagates and no Style is returned.
   */
  override fun fromJson(reader: JsonReader): Style {
    var alignment: String? = null
    var alignment_set = false
    var alpha: Float? = null
    var alpha_set = false
    var backgroundColor: String? = null
    var backgroundColor_set = false
    var backgroundGradient: BackgroundGradient? = null
    var backgroundGradient_set = false
    var borderColor: String? = null
    var borderColor_set = false
    var borderGradient: BackgroundGradient? = null
    var borderGradient_set = false
    var borderWidth: Float? = null
    var borderWidth_set = false
    var color: String? = null
    var color_set = false
    var contentModeValue: String? = null
    var contentMode_set = false
    var cornerRadius: Float? = null
    var cornerRadius_set = false
    var font: Font? = null
    var font_set = false
    var hAlign: String? = null
    var h_align_set = false
    var height: String? = null
    var height_set = false
    var maxHeight: String? = null
    var max_height_set = false
    var maxWidth: String? = null
    var max_width_set = false
    var minHeight: String? = null
    var min_height_set = false
    var minWidth: String? = null
    var min_width_set = false
    var padding: Float? = null
    var padding_set = false
    var proportion: Double? = null
    var proportion_set = false
    var selectedColor: String? = null
    var selectedColor_set = false
    var size: String? = null
    var size_set = false
    var strike: String? = null
    var strike_set = false
    var thickness: Float? = null
    var thickness_set = false
    var unSelectedColor: String? = null
    var unSelectedColor_set = false
    var underline: String? = null
    var underline_set = false
    var vAlign: String? = null
    var v_align_set = false
    var width: String? = null
    var width_set = false
    // The reader must be positioned at the start of an object; any other token makes beginObject
    // throw, so a top-level array or string is rejected here.
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options and returns its index, or -1 when the key
      // is not listed.
      when (reader.selectName(options)) {
        0 -> {
          alignment = nullableStringAdapter.fromJson(reader)
          alignment_set = true
        }
        1 -> {
          alpha = nullableFloatAdapter.fromJson(reader)
          alpha_set = true
        }
        2 -> {
          backgroundColor = nullableStringAdapter.fromJson(reader)
          backgroundColor_set = true
        }
        3 -> {
          backgroundGradient = nullableBackgroundGradientAdapter.fromJson(reader)
          backgroundGradient_set = true
        }
        4 -> {
          borderColor = nullableStringAdapter.fromJson(reader)
          borderColor_set = true
        }
        5 -> {
          borderGradient = nullableBackgroundGradientAdapter.fromJson(reader)
          borderGradient_set = true
        }
        6 -> {
          borderWidth = nullableFloatAdapter.fromJson(reader)
          borderWidth_set = true
        }
        7 -> {
          color = nullableStringAdapter.fromJson(reader)
          color_set = true
        }
        8 -> {
          // The local is named contentModeValue, but the key is content_mode and the value is
          // stored in the contentMode property when the Style is built.
          contentModeValue = nullableStringAdapter.fromJson(reader)
          contentMode_set = true
        }
        9 -> {
          cornerRadius = nullableFloatAdapter.fromJson(reader)
          cornerRadius_set = true
        }
        10 -> {
          font = nullableFontAdapter.fromJson(reader)
          font_set = true
        }
        11 -> {
          hAlign = nullableStringAdapter.fromJson(reader)
          h_align_set = true
        }
        12 -> {
          height = nullableStringAdapter.fromJson(reader)
          height_set = true
        }
        13 -> {
          maxHeight = nullableStringAdapter.fromJson(reader)
          max_height_set = true
        }
        14 -> {
          maxWidth = nullableStringAdapter.fromJson(reader)
          max_width_set = true
        }
        15 -> {
          minHeight = nullableStringAdapter.fromJson(reader)
          min_height_set = true
        }
        16 -> {
          minWidth = nullableStringAdapter.fromJson(reader)
          min_width_set = true
        }
        17 -> {
          padding = nullableFloatAdapter.fromJson(reader)
          padding_set = true
        }
        18 -> {
          proportion = nullableDoubleAdapter.fromJson(reader)
          proportion_set = true
        }
        19 -> {
          selectedColor = nullableStringAdapter.fromJson(reader)
          selectedColor_set = true
        }
        20 -> {
          size = nullableStringAdapter.fromJson(reader)
          size_set = true
        }
        21 -> {
          strike = nullableStringAdapter.fromJson(reader)
          strike_set = true
        }
        22 -> {
          thickness = nullableFloatAdapter.fromJson(reader)
          thickness_set = true
        }
        23 -> {
          unSelectedColor = nullableStringAdapter.fromJson(reader)
          unSelectedColor_set = true
        }
        24 -> {
          underline = nullableStringAdapter.fromJson(reader)
          underline_set = true
        }
        25 -> {
          vAlign = nullableStringAdapter.fromJson(reader)
          v_align_set = true
        }
        26 -> {
          width = nullableStringAdapter.fromJson(reader)
          width_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName alone would leave the unknown key's value as the next token; skipValue
          // consumes the whole value, including nested objects or arrays, so the loop resumes at
          // the next key.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace after the loop, leaving the reader past this object for any
    // enclosing adapter.
    reader.endObject()
    // Defaults come from the Style no-argument constructor; the guarded assignments below replace
    // only the properties whose keys were present, so a missing key never overwrites a default
    // with null.
    return Style().apply {
      if (alignment_set) {
        this.alignment = alignment
      }
      if (alpha_set) {
        this.alpha = alpha
      }
      if (backgroundColor_set) {
        this.backgroundColor = backgroundColor
      }
      if (backgroundGradient_set) {
        this.backgroundGradient = backgroundGradient
      }
      if (borderColor_set) {
        this.borderColor = borderColor
      }
      if (borderGradient_set) {
        this.borderGradient = borderGradient
      }
      if (borderWidth_set) {
        this.borderWidth = borderWidth
      }
      if (color_set) {
        this.color = color
      }
      if (contentMode_set) {
        this.contentMode = contentModeValue
      }
      if (cornerRadius_set) {
        this.cornerRadius = cornerRadius
      }
      if (font_set) {
        this.font = font
      }
      if (h_align_set) {
        this.hAlign = hAlign
      }
      if (height_set) {
        this.height = height
      }
      if (max_height_set) {
        this.maxHeight = maxHeight
      }
      if (max_width_set) {
        this.maxWidth = maxWidth
      }
      if (min_height_set) {
        this.minHeight = minHeight
      }
      if (min_width_set) {
        this.minWidth = minWidth
      }
      if (padding_set) {
        this.padding = padding
      }
      if (proportion_set) {
        this.proportion = proportion
      }
      if (selectedColor_set) {
        this.selectedColor = selectedColor
      }
      if (size_set) {
        this.size = size
      }
      if (strike_set) {
        this.strike = strike
      }
      if (thickness_set) {
        this.thickness = thickness
      }
      if (unSelectedColor_set) {
        this.unSelectedColor = unSelectedColor
      }
      if (underline_set) {
        this.underline = underline
      }
      if (v_align_set) {
        this.vAlign = vAlign
      }
      if (width_set) {
        this.width = width
      }
    }
  }

  /**
   * A null Style throws here rather than being written as null; wrapping the adapter with
   * nullSafe() handles null before this method is reached.
   */
  override fun toJson(writer: JsonWriter, value_: Style?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written on each call, even when its property is null; whether a null pair
    // appears in the output depends on the writer's serializeNulls setting. When nulls are
    // dropped, reading the output back leaves those properties at their Style() defaults rather
    // than null.
    writer.beginObject()
    writer.name("alignment")
    nullableStringAdapter.toJson(writer, value_.alignment)
    writer.name("alpha")
    nullableFloatAdapter.toJson(writer, value_.alpha)
    writer.name("background_color")
    nullableStringAdapter.toJson(writer, value_.backgroundColor)
    writer.name("background_gradient")
    nullableBackgroundGradientAdapter.toJson(writer, value_.backgroundGradient)
    writer.name("border_color")
    nullableStringAdapter.toJson(writer, value_.borderColor)
    writer.name("border_gradient")
    nullableBackgroundGradientAdapter.toJson(writer, value_.borderGradient)
    writer.name("border_width")
    nullableFloatAdapter.toJson(writer, value_.borderWidth)
    writer.name("color")
    nullableStringAdapter.toJson(writer, value_.color)
    writer.name("content_mode")
    nullableStringAdapter.toJson(writer, value_.contentMode)
    writer.name("corner_radius")
    nullableFloatAdapter.toJson(writer, value_.cornerRadius)
    writer.name("font")
    nullableFontAdapter.toJson(writer, value_.font)
    writer.name("h_align")
    nullableStringAdapter.toJson(writer, value_.hAlign)
    writer.name("height")
    nullableStringAdapter.toJson(writer, value_.height)
    writer.name("max_height")
    nullableStringAdapter.toJson(writer, value_.maxHeight)
    writer.name("max_width")
    nullableStringAdapter.toJson(writer, value_.maxWidth)
    writer.name("min_height")
    nullableStringAdapter.toJson(writer, value_.minHeight)
    writer.name("min_width")
    nullableStringAdapter.toJson(writer, value_.minWidth)
    writer.name("padding")
    nullableFloatAdapter.toJson(writer, value_.padding)
    writer.name("proportion")
    nullableDoubleAdapter.toJson(writer, value_.proportion)
    writer.name("selected_color")
    nullableStringAdapter.toJson(writer, value_.selectedColor)
    writer.name("size")
    nullableStringAdapter.toJson(writer, value_.size)
    writer.name("strike")
    nullableStringAdapter.toJson(writer, value_.strike)
    writer.name("thickness")
    nullableFloatAdapter.toJson(writer, value_.thickness)
    writer.name("unselected_color")
    nullableStringAdapter.toJson(writer, value_.unSelectedColor)
    writer.name("underline")
    nullableStringAdapter.toJson(writer, value_.underline)
    writer.name("v_align")
    nullableStringAdapter.toJson(writer, value_.vAlign)
    writer.name("width")
    nullableStringAdapter.toJson(writer, value_.width)
    // Closes the object begun above; each name written before it is followed by exactly one value,
    // which each nested adapter call supplies.
    writer.endObject()
  }
}
