/*
 * Converts between JSON objects with five snake_case keys and PLYEventPropertyCarousel instances,
 * reading through a Moshi JsonReader and writing through a JsonWriter. fromJson matches each key
 * against the options table and decodes its value with one of two delegate adapters. It also
 * clears that key's bit in a mask. After the object ends, the mask decides whether to call the
 * public constructor or a reflected defaults constructor, which is cached in a volatile field.
 * toJson writes the same five keys in a fixed order, and unknown keys are skipped on read.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYEventPropertyCarouselJsonAdapter(moshi: Moshi) :
    JsonAdapter<PLYEventPropertyCarousel>() {
    /**
     * The position of each key here is the index selectName returns, and index n both picks the
     * branch in fromJson and clears bit n of the mask, so reordering keys means renumbering the
     * branches and mask constants too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "selected_slide",
        "number_of_slides",
        "is_carousel_auto_playing",
        "default_slide",
        "previous_slide",
    )

    /**
     * The boxed Integer type lets a JSON null read as null; this one adapter serves all four
     * optional Int keys.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, setOf(), "selectedSlide")

    /**
     * The primitive Boolean type backs the non-null is_carousel_auto_playing field; fromJson turns
     * any null coming back into an error.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java, setOf(), "isCarouselAutoPlaying")

    /**
     * The field is volatile so a constructor cached by one thread is seen by others; two threads
     * racing may both look it up, and either result is stored.
     */
    @Volatile
    private var constructorRef: Constructor<PLYEventPropertyCarousel>? = null

    /**
     * The capacity of 46 is the exact length: 21 characters for the prefix, 24 for the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("PLYEventPropertyCarousel").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYEventPropertyCarousel {
        var selectedSlide: Int? = null
        var numberOfSlides: Int? = null
        // False is only a placeholder: if the key is absent, bit 2 stays set and the defaults
        // constructor uses the declared default instead of this value.
        var isCarouselAutoPlaying: Boolean? = false
        var defaultSlide: Int? = null
        var previousSlide: Int? = null
        // All bits set means every parameter still wants its default, and each key that is read
        // clears its own bit.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // A result of -1 means the name is not in options; both name and value are
                    // skipped so the reader lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    selectedSlide = nullableIntAdapter.fromJson(reader)

                    mask = mask and (1.inv())
                }
                1 -> {
                    numberOfSlides = nullableIntAdapter.fromJson(reader)

                    mask = mask and (2.inv())
                }
                2 -> {
                    // A JSON null here throws a JsonDataException that names both the property and
                    // the JSON key, instead of storing null.
                    isCarouselAutoPlaying = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isCarouselAutoPlaying",
                            "is_carousel_auto_playing", reader)

                    mask = mask and (4.inv())
                }
                3 -> {
                    defaultSlide = nullableIntAdapter.fromJson(reader)

                    mask = mask and (8.inv())
                }
                4 -> {
                    previousSlide = nullableIntAdapter.fromJson(reader)

                    mask = mask and (16.inv())
                }
                else -> {
                } // Unknown name, skip.
            }
        }
        reader.endObject()
        // -32 is -1 with bits 0 to 4 cleared, meaning all five keys were seen. A repeated key
        // overwrites its value and clears the same bit again, so it does not change this test.
        if (mask == -32) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return PLYEventPropertyCarousel(
                    selectedSlide = selectedSlide,
                    numberOfSlides = numberOfSlides,
                    isCarouselAutoPlaying = isCarouselAutoPlaying!!,
                    defaultSlide = defaultSlide,
                    previousSlide = previousSlide
                )
        }
        // Missing fields are filled in by the synthetic defaults constructor, looked up once and cached.
        @Suppress("LocalVariableName")
        var localConstructor: Constructor<PLYEventPropertyCarousel>? = this@PLYEventPropertyCarouselJsonAdapter.constructorRef
        if (localConstructor == null) {
            // The parameters mirror the defaults constructor: the five fields, an int mask and the
            // marker type. For example, if only selected_slide arrives, the mask is -2, so bits 1
            // to 4 tell the constructor to use the defaults for the other four fields.
            localConstructor = PLYEventPropertyCarousel::class.java.getDeclaredConstructor(Int::class.javaObjectType
                    , Int::class.javaObjectType, Boolean::class.javaPrimitiveType, Int::class.javaObjectType, Int::class.javaObjectType
                    , Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this@PLYEventPropertyCarouselJsonAdapter.constructorRef = localConstructor
        }
        return localConstructor.newInstance(
            selectedSlide,
            numberOfSlides,
            isCarouselAutoPlaying,
            defaultSlide,
            previousSlide,
            mask,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value_: PLYEventPropertyCarousel?) {
        if (value_ == null) {
            // Only non-null values are accepted here; a nullSafe() wrapper must handle null before
            // this adapter is reached.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("selected_slide")
        // Every key is written on each call; whether the pair for a null value appears in the
        // output depends on the writer's serializeNulls setting.
        nullableIntAdapter.toJson(writer, value_.selectedSlide)
        writer.name("number_of_slides")
        nullableIntAdapter.toJson(writer, value_.numberOfSlides)
        writer.name("is_carousel_auto_playing")
        booleanAdapter.toJson(writer, value_.isCarouselAutoPlaying)
        writer.name("default_slide")
        nullableIntAdapter.toJson(writer, value_.defaultSlide)
        writer.name("previous_slide")
        nullableIntAdapter.toJson(writer, value_.previousSlide)
        writer.endObject()
    }
}
