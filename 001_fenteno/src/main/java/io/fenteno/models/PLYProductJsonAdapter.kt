/*
 * Converts PLYProduct to and from JSON objects with Moshi, handing each field to a child adapter
 * that is obtained once when the adapter is built. fromJson reads the object's keys, fills local
 * variables and records in an int mask which defaulted constructor parameters were present. It
 * then builds the product with the normal constructor when all of them appeared, or otherwise
 * through a cached constructor found by reflection that fills in declared defaults. toJson writes
 * every field back under the same keys.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYProductJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYProduct>() {
    /**
     * selectName returns an index into this list, so the when branches in fromJson depend on this
     * order; the conditions field travels under the key "android".
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "vendor_id", "name", "icon", "plans", "android", "public_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    private val nullablePLYImageAdapter: JsonAdapter<PLYImage?> =
        moshi.adapter(PLYImage::class.java, emptySet(), "icon")

    private val listOfPLYPlanAdapter: JsonAdapter<MutableList<PLYPlan>> =
        moshi.adapter(Types.newParameterizedType(MutableList::class.java, PLYPlan::class.java),
            emptySet(), "plans")

    private val nullablePLYConditionsAdapter: JsonAdapter<PLYConditions?> =
        moshi.adapter(PLYConditions::class.java, emptySet(), "conditions")

    /**
     * The defaults constructor is looked up lazily and cached; volatile makes one thread's write
     * visible to others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PLYProduct>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("PLYProduct").append(')') }

    override fun fromJson(reader: JsonReader): PLYProduct {
        var id: String? = null
        var vendorId: String? = null
        var name: String? = null
        var icon: PLYImage? = null
        var plans: MutableList<PLYPlan>? = null
        var conditions: PLYConditions? = null
        var publicId: String? = null
        // Each bit cleared marks a defaulted parameter that was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options are skipped together with their value, so extra JSON
                    // fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // id and vendor_id must not be null: a JSON null throws here at once, while an
                // absent key throws only after the whole object is read.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> vendorId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("vendorId", "vendor_id", reader)
                2 -> {
                    // An explicit JSON null still clears the bit, so null is stored instead of the
                    // constructor default; only an absent key keeps the default.
                    name = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1 shl 3).inv()
                }
                3 -> {
                    icon = nullablePLYImageAdapter.fromJson(reader)
                    mask = mask and (1 shl 4).inv()
                }
                4 -> {
                    plans = listOfPLYPlanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("plans", "plans", reader)
                    mask = mask and (1 shl 5).inv()
                }
                5 -> {
                    conditions = nullablePLYConditionsAdapter.fromJson(reader)
                    mask = mask and (1 shl 6).inv()
                }
                6 -> {
                    publicId = nullableStringAdapter.fromJson(reader)
                    // Bit numbers follow constructor parameter positions (id 0, vendorId 1,
                    // publicId 2, name 3, icon 4, plans 5, conditions 6), not the key order in
                    // options.
                    mask = mask and (1 shl 2).inv()
                }
            }
        }
        reader.endObject()
        // 0xffffff83 is -1 with bits 2 to 6 cleared, meaning public_id, name, icon, plans and
        // conditions all appeared, so no default is needed.
        if (mask == 0xffffff83.toInt()) {
            // plans is typed nullable here, but this branch needs bit 5 cleared, which only
            // happens after a non-null list was read.
            @Suppress("UNCHECKED_CAST")
            return PLYProduct(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                vendorId = vendorId ?: throw Util.missingProperty("vendorId", "vendor_id", reader),
                publicId = publicId,
                name = name,
                icon = icon,
                plans = plans as MutableList<PLYPlan>,
                conditions = conditions
            )
        } else {
            // Some defaulted parameters are missing: use the synthetic defaults constructor
            val localConstructor = constructorRef ?: PLYProduct::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java, PLYImage::class.java,
                MutableList::class.java, PLYConditions::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Bits left set select declared defaults: JSON without "icon" leaves mask 0xffffff93,
            // so icon gets its default while the other parameters take the parsed values; the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                vendorId ?: throw Util.missingProperty("vendorId", "vendor_id", reader),
                publicId,
                name,
                icon,
                plans,
                conditions,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYProduct?) {
        // A null value is rejected rather than written as JSON null; callers that want that must
        // wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("vendor_id")
        stringAdapter.toJson(writer, value_.vendorId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("icon")
        nullablePLYImageAdapter.toJson(writer, value_.icon)
        writer.name("plans")
        listOfPLYPlanAdapter.toJson(writer, value_.plans.toMutableList())
        writer.name("android")
        // Conditions are written under "android", the key fromJson reads them from, so output
        // parses back into the same fields.
        nullablePLYConditionsAdapter.toJson(writer, value_.conditions)
        writer.name("public_id")
        nullableStringAdapter.toJson(writer, value_.publicId)
        writer.endObject()
    }
}
