/*
 * Converts EventApi objects to and from JSON objects with the keys id, name and properties. id and
 * name are required, so a missing key or a JSON null for either throws. properties is optional,
 * and seenProps tracks only whether it appeared. That decides whether the plain constructor or the
 * cached defaults constructor builds the result.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.models.PLYEventProperties
import java.lang.reflect.Constructor

internal class EventApiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EventApi>() {
    /**
     * These positions 0 to 2 are the values the when branches below match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name",
        "properties")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullablePLYEventPropertiesAdapter: JsonAdapter<PLYEventProperties?> =
        moshi.adapter(PLYEventProperties::class.java, emptySet(), "properties")

    /**
     * Holds the defaults constructor once it has been found; concurrent first calls may each look
     * it up.
     */
    @Volatile
    private var constructorRef: Constructor<EventApi>? = null

    /**
     * The capacity 30 is 21 for the prefix, 8 for the name and 1 for the parenthesis.
     */
    public override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("EventApi").append(')')
    }

    public override fun fromJson(reader: JsonReader): EventApi {
        var id: String? = null
        var name: String? = null
        var properties: PLYEventProperties? = null
        // Only bit 4 (index 2, properties) is ever cleared here. Required fields need no bit
        // because missingProperty enforces them instead.
        var seenProps = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when(reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A JSON null throws here at once, while an absent id only throws after the
                    // loop through missingProperty.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }

                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }

                2 -> {
                    properties = nullablePLYEventPropertiesAdapter.fromJson(reader)
                    seenProps = seenProps and 4.inv()
                }

            }
        }
        reader.endObject()
        // -5 is -1 with only bit 4 cleared. For example, {"id":"a","name":"b"} leaves -1, so the
        // else branch builds the object with the default for properties.
        if (seenProps == -5) {
            @Suppress("UNCHECKED_CAST")
            return EventApi(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                properties = properties,
            )
        } else {
            val localConstructor = constructorRef ?:
                EventApi::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    PLYEventProperties::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // The required checks run again here because this path still needs id and name, and
            // the mask, with bit 4 still set, tells the constructor to default properties.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                name ?: throw Util.missingProperty("name", "name", reader),
                properties,
                seenProps,
                null,
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: EventApi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        this.stringAdapter.toJson(writer, value_.name)
        writer.name("properties")
        this.nullablePLYEventPropertiesAdapter.toJson(writer, value_.properties)
        writer.endObject()
    }
}
