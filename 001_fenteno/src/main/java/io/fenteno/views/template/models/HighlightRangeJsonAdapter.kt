/*
 * Converts a HighlightRange to and from a JSON object with two integer keys, start and end.
 * fromJson reads the keys in any order into local nullables and builds the range only after the
 * object closes, so both keys are required. toJson writes both keys back in a fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * {
 *   "start": 0,
 *   "end": 0
 * }
 * ```
 */
class HighlightRangeJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<HighlightRange>() {
    /**
     * The position in this list is the index selectName returns, so 0 is start and 1 is end,
     * matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(START, END)

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        START,
    )

    override fun fromJson(reader: JsonReader): HighlightRange {
        var start: Int? = null
        var end: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    start = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(START, START, reader)
                1 ->
                    end = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(END, END, reader)
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null and raises a missing-property error. A
        // repeated key keeps the last value read, because each read overwrites the local.
        return HighlightRange(
            start = start ?: throw Util.missingProperty(START, START, reader),
            end = end ?: throw Util.missingProperty(END, END, reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: HighlightRange?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name(START)
        intAdapter.toJson(writer, value.start)
        writer.name(END)
        intAdapter.toJson(writer, value.end)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(36) {
            append("GeneratedJsonAdapter(").append("HighlightRange").append(')')
        }

    private companion object {
        const val START = "start"
        const val END = "end"
    }
}
