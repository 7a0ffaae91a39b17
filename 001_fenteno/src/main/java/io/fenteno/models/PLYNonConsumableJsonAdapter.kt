/*
 * Maps PLYNonConsumable to and from a JSON object with the keys id, store_type, purchase_token,
 * plan_id and plan. The three string values share one nullable String adapter. Store type and plan
 * values go to the adapters Moshi supplies for StoreType and PLYPlan, so a nested plan object is
 * handled by whatever PLYPlan adapter is registered. fromJson tracks which of the five keys
 * appeared in a bit mask and uses it to pick the primary constructor or a cached default-argument
 * constructor. toJson writes all five keys in the same order as the options list.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.StoreType
import java.lang.reflect.Constructor

public class PLYNonConsumableJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYNonConsumable>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("id", "store_type", "purchase_token", "plan_id", "plan")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableStoreTypeAdapter: JsonAdapter<StoreType?> =
      moshi.adapter(StoreType::class.java, emptySet(), "storeType")

  private val nullablePLYPlanAdapter: JsonAdapter<PLYPlan?> = moshi.adapter(PLYPlan::class.java,
      emptySet(), "plan")

  @Volatile
  private var constructorRef: Constructor<PLYNonConsumable>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("PLYNonConsumable").append(')') }


  override fun fromJson(reader: JsonReader): PLYNonConsumable {
    var id: String? = null
    var storeType: StoreType? = null
    var purchaseToken: String? = null
    var planId: String? = null
    var plan: PLYPlan? = null
    // Bits 1, 2, 4, 8 and 16 match the five keys in option order, and ~31 is the value once every
    // one of them is cleared.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice overwrites the earlier value; its bit was already cleared the
      // first time.
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask = mask and (1.inv())
        }
        1 -> {
          storeType = nullableStoreTypeAdapter.fromJson(reader)
          mask = mask and (2.inv())
        }
        2 -> {
          purchaseToken = nullableStringAdapter.fromJson(reader)
          mask = mask and (4.inv())
        }
        3 -> {
          planId = nullableStringAdapter.fromJson(reader)
          mask = mask and (8.inv())
        }
        4 -> {
          plan = nullablePLYPlanAdapter.fromJson(reader)
          mask = mask and (16.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask == 31.inv()) {
      return PLYNonConsumable(
        id = id,
        storeType = storeType,
        purchaseToken = purchaseToken,
        planId = planId,
        plan = plan
      )
    } else {
      // Example: a payload with only id and plan leaves bits 2, 4 and 8 set, so the mask is ~17
      // and storeType, purchaseToken and planId are left to the constructor's default handling.
      val localConstructor: Constructor<PLYNonConsumable> = this.constructorRef ?:
          PLYNonConsumable::class.java.getDeclaredConstructor(String::class.java,
          StoreType::class.java, String::class.java, String::class.java, PLYPlan::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      return localConstructor.newInstance(
        id,
        storeType,
        purchaseToken,
        planId,
        plan,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PLYNonConsumable?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("store_type")
    nullableStoreTypeAdapter.toJson(writer, value_.storeType)
    writer.name("purchase_token")
    nullableStringAdapter.toJson(writer, value_.purchaseToken)
    writer.name("plan_id")
    nullableStringAdapter.toJson(writer, value_.planId)
    writer.name("plan")
    nullablePLYPlanAdapter.toJson(writer, value_.plan)
    writer.endObject()
  }
}
