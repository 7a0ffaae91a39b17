/*
 * Reads and writes PLYPlan as a JSON object of eight keys, some of which map to differently named
 * properties. Only id uses a non-null String adapter, so an explicit null id fails the read; the
 * other seven values may be null. fromJson clears one mask bit per key seen. Some constructor
 * parameters are never read from JSON, so the plain constructor is usable only when all eight keys
 * arrive. toJson emits the same eight keys in option order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.DistributionType
import java.lang.reflect.Constructor

public class PLYPlanJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYPlan>() {
  /**
   * The amazon key fills amazonPeriod and distribution_type fills type; the branch numbers in
   * fromJson follow the order of this list.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "id", "vendor_id",
      "store_product_id", "level", "amazon", "distribution_type", "is_visible")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * Kept apart from nullableStringAdapter so that a JSON null for id can be detected and rejected
   * in fromJson.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Int and Boolean use their boxed classes so that a JSON null comes back as null instead of
   * failing as a primitive.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "level")

  private val nullableAmazonPeriodAdapter: JsonAdapter<AmazonPeriod?> =
      moshi.adapter(AmazonPeriod::class.java, emptySet(), "amazonPeriod")

  private val nullableDistributionTypeAdapter: JsonAdapter<DistributionType?> =
      moshi.adapter(DistributionType::class.java, emptySet(), "type")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isVisible")

  @Volatile
  private var constructorRef: Constructor<PLYPlan>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("PLYPlan").append(')') }


  override fun fromJson(reader: JsonReader): PLYPlan {
    var name: String? = null
    var id: String? = null
    var vendorId: String? = null
    var storeProductId: String? = null
    var level: Int? = null
    var amazonPeriod: AmazonPeriod? = null
    var type: DistributionType? = null
    var isVisible: Boolean? = null
    // Each bit stands for the constructor parameter of that name. publicId (bit 4), basePlanId
    // (32) and promoOffers (1024) are not read and keep their defaults.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask = mask and (1.inv())
        }
        1 -> {
          // A present but null id throws here, with both the property name and the JSON name in
          // the error; a missing id never reaches this line.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask = mask and (2.inv())
        }
        2 -> {
          vendorId = nullableStringAdapter.fromJson(reader)
          // Bits follow constructor parameter positions, not option indices, which is why this
          // third key clears 8.
          mask = mask and (8.inv())
        }
        3 -> {
          storeProductId = nullableStringAdapter.fromJson(reader)
          mask = mask and (16.inv())
        }
        4 -> {
          level = nullableIntAdapter.fromJson(reader)
          mask = mask and (64.inv())
        }
        5 -> {
          amazonPeriod = nullableAmazonPeriodAdapter.fromJson(reader)
          mask = mask and (128.inv())
        }
        6 -> {
          type = nullableDistributionTypeAdapter.fromJson(reader)
          mask = mask and (256.inv())
        }
        7 -> {
          isVisible = nullableBooleanAdapter.fromJson(reader)
          mask = mask and (512.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // ~987 means all eight names appeared. In that case id was read through the branch that
    // rejects null, so the cast holds.
    if (mask == 987.inv()) {
      // 987 is 1+2+8+16+64+128+256+512, the bits of the eight keys that are read.
      return PLYPlan(
        name = name,
        id = id as kotlin.String,
        vendorId = vendorId,
        store_product_id = storeProductId,
        level = level,
        amazonPeriod = amazonPeriod,
        type = type,
        isVisible = isVisible
      )
    } else {
      // Example: a payload with only id and level clears 2 and 64, leaving mask ~66. The other
      // parameters then take their defaults. The constructor lookup is cached across calls.
      val localConstructor: Constructor<PLYPlan> = this.constructorRef ?:
          PLYPlan::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Int::class.javaObjectType, AmazonPeriod::class.java, DistributionType::class.java,
          Boolean::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // Arguments are positional. The nulls in the third, sixth and eleventh slots go to
      // parameters whose bits stay set, so the constructor supplies their values, and the final
      // null fills the marker parameter.
      return localConstructor.newInstance(
        name,
        id,
        null,
        vendorId,
        storeProductId,
        null,
        level,
        amazonPeriod,
        type,
        isVisible,
        null,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PLYPlan?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Properties that fromJson never reads are also never written, so a round trip through this
    // adapter drops them.
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("vendor_id")
    nullableStringAdapter.toJson(writer, value_.vendorId)
    writer.name("store_product_id")
    nullableStringAdapter.toJson(writer, value_.store_product_id)
    writer.name("level")
    nullableIntAdapter.toJson(writer, value_.level)
    writer.name("amazon")
    nullableAmazonPeriodAdapter.toJson(writer, value_.amazonPeriod)
    writer.name("distribution_type")
    nullableDistributionTypeAdapter.toJson(writer, value_.type)
    writer.name("is_visible")
    nullableBooleanAdapter.toJson(writer, value_.isVisible)
    writer.endObject()
  }
}
