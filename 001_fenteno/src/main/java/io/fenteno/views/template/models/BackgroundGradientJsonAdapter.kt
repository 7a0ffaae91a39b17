/*
 * Converts BackgroundGradient to and from a JSON object with "colors", a string list, and "angle",
 * a float, both of which may be null. fromJson records in a bit mask which keys appeared. When
 * both appeared it calls the normal constructor; otherwise it calls a synthetic constructor, found
 * by reflection and cached, that fills the missing ones with their defaults. toJson writes both
 * keys from a non-null value.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BackgroundGradientJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BackgroundGradient>() {
    private val options: JsonReader.Options = JsonReader.Options.of("colors", "angle")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "colors")

    /**
     * The boxed Float class is requested so that a JSON null comes back as null instead of failing
     * as a primitive.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> =
            moshi.adapter(Float::class.javaObjectType, emptySet(), "angle")

    @Volatile
    private var constructorRef: Constructor<BackgroundGradient>? = null

    public override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("BackgroundGradient").append(')') }

    public override fun fromJson(reader: JsonReader): BackgroundGradient {
        var colors: List<String>? = null
        var angle: Float? = null
        // Each property read clears its bit; set bits select constructor defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                colors = nullableListOfStringAdapter.fromJson(reader)
                mask0 = mask0 and 1.inv()
              }
              1 -> {
                angle = nullableFloatAdapter.fromJson(reader)
                mask0 = mask0 and 2.inv()
              }
              -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
              }
          }
        }
        reader.endObject()
        // -4 is -1 with its two low bits cleared, so both keys were present, even if their values
        // were null.
        if (mask0 == -4) {
            return BackgroundGradient(
                colors = colors,
                angle = angle,
            )
        } else {
            val localConstructor: Constructor<BackgroundGradient> = this.constructorRef
                    ?: BackgroundGradient::class.java.getDeclaredConstructor(List::class.java,
                    Float::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // For example, reading only "angle" leaves -1 & ~2 = -3, with bit 1 still set, so
            // colors takes its default while angle keeps the value read; the final null fills the
            // marker parameter.
            return localConstructor.newInstance(
                colors,
                angle,
                mask0,
                null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, `value`: BackgroundGradient?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both names are written every time; the key for a null value appears only if the writer
        // is set to serialize nulls.
        writer.beginObject()
        writer.name("colors")
        nullableListOfStringAdapter.toJson(writer, value.colors)
        writer.name("angle")
        nullableFloatAdapter.toJson(writer, value.angle)
        writer.endObject()
    }
}
