/*
 * Converts between JSON objects and PLYPresentation values for Moshi, mapping snake_case keys such
 * as root_component and ab_test_id onto constructor parameters. fromJson reads keys in any order
 * into local variables and records in a bit mask which optional keys appeared. It then builds the
 * object with the plain constructor when every optional key was seen, or with a reflectively found
 * defaults constructor that fills in the missing ones. toJson writes all eighteen keys back in a
 * fixed order. The only state kept between calls is the cached reflective constructor.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.views.template.models.Component
import java.lang.reflect.Constructor

internal class PLYPresentationJsonAdapter (moshi: Moshi
) : JsonAdapter<PLYPresentation>() {
  /**
   * Key order here is the index order that selectName returns, and each index matches a case in
   * fromJson; adding or reordering a key means changing both the case numbers and their mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "vendor_id",
      "background_color", "close_button_color", "default_plan_vendor_id",
      "default_presentation_vendor_id", "is_close_button_visible", "language", "root_component",
      "preview", "ab_test_id", "ab_test_variant_id", "ab_test_variant_vendor_id", "ab_test_vendor_id", "placement_id", "placement_vendor_id", "audience_id", "audience_vendor_id")

  /**
   * Non-null adapter used only for id, so a JSON null there is rejected rather than stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "vendorId")

  /**
   * The boxed Boolean type lets a JSON null map to null for isCloseButtonVisible and preview.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "isCloseButtonVisible")

  private val nullableComponentAdapter: JsonAdapter<Component?> =
      moshi.adapter<Component?>(Component::class.java, emptySet(), "root")

  @Volatile
  private var constructorRef: Constructor<PLYPresentation>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("PLYPresentation").append(')') }

  override fun fromJson(reader: JsonReader): PLYPresentation {
    // Every local starts as null, so an absent key and an explicit JSON null give the same value
    // here and can be told apart only through mask.
    var id: String? = null
    var vendorId: String? = null
    var backgroundColor: String? = null
    var closeButtonColor: String? = null
    var defaultPlanVendorId: String? = null
    var defaultPresentationVendorId: String? = null
    var isCloseButtonVisible: Boolean? = null
    var language: String? = null
    var root: Component? = null
    var preview: Boolean? = null
    var abTestId: String? = null
    var abTestVariantId: String? = null
    var abTestVariantVendorId: String? = null
    var abTestVendorId: String? = null
    var placementId: String? = null
    var placementVendorId: String? = null
    var audienceId: String? = null
    var audienceVendorId: String? = null
    // Starts with every bit set; bit n stands for the nth constructor parameter, and clearing it
    // marks that key as present, even when its value was null. Bit 0, for id, is never cleared.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not listed. A repeated key
      // overwrites the earlier value, and clearing its bit again changes nothing.
      when (reader.selectName(options)) {
        // An explicit null id throws at once; an absent id is caught only after the whole object
        // has been read.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          vendorId = nullableStringAdapter.fromJson(reader)
          // 0xfffffffd has only bit 1 off, so this marks vendorId as given; each following case
          // clears the bit equal to its index, up to bit 17 for audienceVendorId.
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          backgroundColor = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          closeButtonColor = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          defaultPlanVendorId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffef.toInt()
        }
        5 -> {
          defaultPresentationVendorId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          isCloseButtonVisible = nullableBooleanAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          language = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          // root is parsed by whatever adapter the Moshi instance supplies for Component.
          root = nullableComponentAdapter.fromJson(reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> {
          preview = nullableBooleanAdapter.fromJson(reader)
          mask = mask and 0xfffffdff.toInt()
        }
          10 -> {
              abTestId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffffbff.toInt()
          }
          11 -> {
              abTestVariantId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffff7ff.toInt()
          }
          12 -> {
              abTestVariantVendorId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xffffefff.toInt()
          }
          13 -> {
              abTestVendorId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xffffdfff.toInt()
          }
          14 -> {
              placementId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xffffbfff.toInt()
          }
          15 -> {
              placementVendorId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xffff7fff.toInt()
          }
          16 -> {
              audienceId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffeffff.toInt()
          }
          17 -> {
              audienceVendorId = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffdffff.toInt()
          }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and the value must be consumed so the reader is left positioned on the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffc0001 is what remains when bits 1 through 17 are all cleared, meaning every optional
    // key appeared. Example: JSON with only id and language gives 0xffffff7f, so the else branch
    // runs and the other sixteen optional parameters take their declared defaults.
    if (mask == 0xfffc0001.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PLYPresentation(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          vendorId = vendorId,
          backgroundColor = backgroundColor,
          closeButtonColor = closeButtonColor,
          defaultPlanVendorId = defaultPlanVendorId,
          defaultPresentationVendorId = defaultPresentationVendorId,
          isCloseButtonVisible = isCloseButtonVisible,
          language = language,
          root = root,
          preview = preview,
          abTestId = abTestId,
          abTestVariantId = abTestVariantId,
          abTestVariantVendorId = abTestVariantVendorId,
          abTestVendorId = abTestVendorId,
          placementId = placementId,
          placementVendorId = placementVendorId,
          audienceId = audienceId,
          audienceVendorId = audienceVendorId
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PLYPresentation> = this.constructorRef ?:
          PLYPresentation::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Boolean::class.javaObjectType, String::class.java,
          Component::class.java, Boolean::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Stored after the first lookup so that later calls skip the reflective search.
          this.constructorRef = it
      }
      // Kotlin's defaults constructor takes the arguments, then the mask, where a set bit means
      // the parameter's default replaces the passed value, then a marker given as null. The
      // argument types must match the getDeclaredConstructor list above, in order.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          vendorId,
          backgroundColor,
          closeButtonColor,
          defaultPlanVendorId,
          defaultPresentationVendorId,
          isCloseButtonVisible,
          language,
          root,
          preview,
          abTestId,
          abTestVariantId,
          abTestVariantVendorId,
          abTestVendorId,
          placementId,
          placementVendorId,
          audienceId,
          audienceVendorId,
           mask,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Rejects a null value instead of writing JSON null; callers who need null output wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: PLYPresentation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes every key in options order; null properties are handed to the nullable adapters, and
    // whether their names then appear depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    // id goes through the non-null adapter, matching its non-null parameter.
    stringAdapter.toJson(writer, value_.id)
    writer.name("vendor_id")
    nullableStringAdapter.toJson(writer, value_.vendorId)
    writer.name("background_color")
    nullableStringAdapter.toJson(writer, value_.backgroundColor)
    writer.name("close_button_color")
    nullableStringAdapter.toJson(writer, value_.closeButtonColor)
    writer.name("default_plan_vendor_id")
    nullableStringAdapter.toJson(writer, value_.defaultPlanVendorId)
    writer.name("default_presentation_vendor_id")
    nullableStringAdapter.toJson(writer, value_.defaultPresentationVendorId)
    writer.name("is_close_button_visible")
    nullableBooleanAdapter.toJson(writer, value_.isCloseButtonVisible)
    writer.name("language")
    nullableStringAdapter.toJson(writer, value_.language)
    writer.name("root_component")
    nullableComponentAdapter.toJson(writer, value_.root)
    writer.name("preview")
    nullableBooleanAdapter.toJson(writer, value_.preview)
    writer.name("ab_test_id")
    nullableStringAdapter.toJson(writer, value_.abTestId)
    writer.name("ab_test_variant_id")
    nullableStringAdapter.toJson(writer, value_.abTestVariantId)
    writer.name("ab_test_variant_vendor_id")
    nullableStringAdapter.toJson(writer, value_.abTestVariantVendorId)
    writer.name("ab_test_vendor_id")
    nullableStringAdapter.toJson(writer, value_.abTestVendorId)
    writer.name("placement_id")
    nullableStringAdapter.toJson(writer, value_.placementId)
    writer.name("placement_vendor_id")
    nullableStringAdapter.toJson(writer, value_.placementVendorId)
    writer.name("audience_id")
    nullableStringAdapter.toJson(writer, value_.audienceId)
    writer.name("audience_vendor_id")
    nullableStringAdapter.toJson(writer, value_.audienceVendorId)
    writer.endObject()
  }
}
