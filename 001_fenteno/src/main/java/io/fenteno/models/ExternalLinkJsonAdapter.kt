/*
 * Converts ExternalLink to and from a JSON object with an optional url and a required title.
 * fromJson skips unknown keys and throws if title is null or absent. It tracks in bit 0 of a mask
 * whether url appeared: a present url uses the ordinary constructor, and an absent one uses a
 * cached reflective defaults constructor so the class default applies. toJson writes url, then
 * title.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ExternalLinkJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ExternalLink>() {
    /**
     * Index 0 maps to url and index 1 to title in the branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "title")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "url")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "title")

    @Volatile
    private var constructorRef: Constructor<ExternalLink>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ExternalLink").append(')')
    }

    override fun fromJson(reader: JsonReader): ExternalLink {
        var url: String? = null
        var title: String? = null
        // A cleared bit marks a defaulted property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    // A JSON null still clears bit 0, so an explicit null url overrides the
                    // default.
                    mask0 = mask0 and 1.inv()
                }
                // title has no mask bit. A null here throws unexpectedNull, and an absent title is
                // caught after the loop by missingProperty.
                1 -> title = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("title", "title", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -2 means url was present. For {"title":"x"} the mask stays -1, so the defaults
        // constructor receives url null, title "x", mask -1 and a null marker, and the default url
        // applies.
        if (mask0 == -2) {
            return ExternalLink(
                url = url,
                title = title ?: throw Util.missingProperty("title", "title", reader)
            )
        } else {
            // The defaulted property was absent: use the synthetic defaults constructor.
            val localConstructor: Constructor<ExternalLink> = this.constructorRef
                ?: ExternalLink::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // title is checked before the reflective call, so a missing title raises a Moshi
            // exception before the constructor is invoked.
            return localConstructor.newInstance(
                url,
                title ?: throw Util.missingProperty("title", "title", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: ExternalLink?) {
        // A null ExternalLink cannot be written and throws NullPointerException.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
