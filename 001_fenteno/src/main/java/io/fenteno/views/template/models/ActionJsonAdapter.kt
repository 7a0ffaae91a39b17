package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ActionType
import java.lang.reflect.Constructor

internal class ActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action>() {
    private val options: JsonReader.Options = JsonReader.Options.of("type", "plan_vendor_id",
            "presentation_vendor_id", "placement_vendor_id", "title", "url")

    private val nullableActionTypeAdapter: JsonAdapter<ActionType?> =
            moshi.adapter(ActionType::class.java, emptySet(), "type")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "planVendorId")

    @Volatile
    private var constructorRef: Constructor<Action>? = null

    public override fun toString(): String = buildString(28) {
            append("GeneratedJsonAdapter(").append("Action").append(')') }

    public override fun fromJson(reader: JsonReader): Action {
        var type: ActionType? = null
        var planVendorId: String? = null
        var presentationVendorId: String? = null
        var placementVendorId: String? = null
        var title: String? = null
        var url: String? = null
        // Each property read clears its bit; set bits select constructor defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                // An explicit JSON null is stored and still clears the bit, so it replaces the
                // constructor default rather than falling back to it.
                type = nullableActionTypeAdapter.fromJson(reader)
                mask0 = mask0 and 1.inv()
              }
              1 -> {
                planVendorId = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 2.inv()
              }
              2 -> {
                presentationVendorId = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 4.inv()
              }
              3 -> {
                placementVendorId = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 8.inv()
              }
              4 -> {
                title = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0x10.inv()
              }
              5 -> {
                url = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0x20.inv()
              }
              -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
              }
          }
        }
        reader.endObject()
        // -64 is -1 with the low six bits cleared, meaning all six keys were read. Only then can
        // the plain constructor run without defaults.
        if (mask0 == -64) {
            return Action(
                type = type,
                planVendorId = planVendorId,
                presentationVendorId = presentationVendorId,
                placementVendorId = placementVendorId,
                title = title,
                url = url,
            )
        } else {
            // The defaults constructor takes the six values, the mask and a marker. It is looked
            // up on first use and cached in the volatile field. Concurrent first calls may each
            // look it up, and either result is kept.
            val localConstructor: Constructor<Action> = this.constructorRef
                    ?: Action::class.java.getDeclaredConstructor(ActionType::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // Set bits tell the constructor which arguments to replace with defaults. For example,
            // reading only "type" and "url" gives -1 & ~1 & ~0x20 = -34, so planVendorId,
            // presentationVendorId, placementVendorId and title take their defaults. The trailing null fills the
            // marker parameter.
            return localConstructor.newInstance(
                type,
                planVendorId,
                presentationVendorId,
                placementVendorId,
                title,
                url,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, `value`: Action?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six names are written even when the value is null; the writer's null setting
        // decides whether such keys appear.
        writer.beginObject()
        writer.name("type")
        nullableActionTypeAdapter.toJson(writer, value.type)
        writer.name("plan_vendor_id")
        nullableStringAdapter.toJson(writer, value.planVendorId)
        writer.name("presentation_vendor_id")
        nullableStringAdapter.toJson(writer, value.presentationVendorId)
        writer.name("placement_vendor_id")
        nullableStringAdapter.toJson(writer, value.placementVendorId)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
