/*
 * Converts PLYImage to and from a JSON object with the keys image_key and image_url, both read and
 * written as nullable strings. fromJson records in a bit mask which keys appeared. When both did,
 * it builds the object through the plain constructor; when either is absent, it uses a reflected
 * default-argument constructor cached in constructorRef. toJson writes both keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PLYImageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYImage>() {
  /**
   * Indices in this list are the branch numbers in fromJson, so reordering these names means
   * renumbering the when.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("image_key", "image_url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "key")

  @Volatile
  private var constructorRef: Constructor<PLYImage>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("PLYImage").append(')') }


  override fun fromJson(reader: JsonReader): PLYImage {
    var key: String? = null
    var url: String? = null
    // All bits start set and each key read clears its bit, so a key given as null still clears it
    // and passes null rather than leaving the parameter to its default.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          key = nullableStringAdapter.fromJson(reader)
          mask = mask and (1.inv())
        }
        1 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask = mask and (2.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask == 3.inv()) {
      return PLYImage(
        key = key,
        url = url
      )
    } else {
      val localConstructor: Constructor<PLYImage> = this.constructorRef ?:
          PLYImage::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
        key,
        url,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PLYImage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("image_key")
    nullableStringAdapter.toJson(writer, value_.key)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
