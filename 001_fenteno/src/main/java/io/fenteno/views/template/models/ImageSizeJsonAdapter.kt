/*
 * Converts an ImageSize to and from a JSON object with url, width and height, all nullable and all
 * constructor parameters. fromJson records which keys appeared in a bitmask. It uses the plain
 * constructor when all three keys are present, and otherwise a cached default-argument constructor
 * so that absent keys take their declared defaults. toJson always writes the three keys in order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.views.presentation.models.ImageSize

import java.lang.reflect.Constructor

/**
 * ```
 * {
 *   "url": "string",
 *   "width": 0,
 *   "height": 0
 * }
 * ```
 */
class ImageSizeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ImageSize>() {
    /**
     * The index order url, width, height must match both the when branches and the bit positions
     * 0, 1 and 2 of mask0.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(URL, WIDTH, HEIGHT)

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        URL,
    )

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        WIDTH,
    )

    /**
     * Set on the first object that lacks a key and reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<ImageSize>? = null

    override fun toString(): String =
        buildString(31) {
            append("GeneratedJsonAdapter(").append("ImageSize").append(')')
        }

    override fun fromJson(reader: JsonReader): ImageSize {
        var url: String? = null
        var width: Int? = null
        var height: Int? = null
        // A key's bit is cleared even when its value is JSON null, so an explicit null overrides
        // the default instead of falling back to it.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    width = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    height = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // mask0 equals 0xfffffff8 only when all three bits are cleared, and only then does the
        // direct constructor run.
        return if (mask0 == 0xfffffff8.toInt()) {
            ImageSize(
                url = url,
                width = width,
                height = height,
            )
        } else {
            // Missing parameters fall back to their defaults through the synthetic constructor.
            @Suppress("DEPRECATION_ERROR")
            val localConstructor = constructorRef ?:
                ImageSize::class.java.getDeclaredConstructor(
                    String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // For example, JSON with only url and width gives mask0 = 0xfffffffc, which leaves bit
            // 2 set, so height takes its default. mask0 comes just before the null marker slot,
            // matching the parameter list looked up above.
            localConstructor.newInstance(
                url,
                width,
                height,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: ImageSize?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(URL)
        nullableStringAdapter.toJson(writer, value.url)
        writer.name(WIDTH)
        nullableIntAdapter.toJson(writer, value.width)
        writer.name(HEIGHT)
        nullableIntAdapter.toJson(writer, value.height)
        writer.endObject()
    }

    private companion object {
        const val URL = "url"
        const val WIDTH = "width"
        const val HEIGHT = "height"
    }
}
