/*
 * Converts EventBody objects to and from JSON objects holding a single required event key. The
 * nested object is delegated to whatever adapter the given Moshi supplies for EventApi. Other keys
 * are ignored on read.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EventBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EventBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("event")

    private val eventApiAdapter: JsonAdapter<EventApi> =
        moshi.adapter(EventApi::class.java, emptySet(), "event")

    /**
     * The capacity 31 is 21 for the prefix, 9 for the name and 1 for the parenthesis.
     */
    public override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("EventBody").append(')')
    }

    public override fun fromJson(reader: JsonReader): EventBody {
        var event: EventApi? = null

        reader.beginObject()

        while (reader.hasNext()) {
            when(reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A JSON null throws unexpectedNull here, while a missing event key throws
                    // missingProperty when the object is built below.
                    event = eventApiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
                            "event", reader)
                }

            }
        }
        reader.endObject()
        return EventBody(
            event = event ?: throw Util.missingProperty("event", "event", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value_: EventBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("event")
        this.eventApiAdapter.toJson(writer, value_.event)
        writer.endObject()
    }
}
