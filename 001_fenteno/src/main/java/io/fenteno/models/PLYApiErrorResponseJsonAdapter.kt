package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads and writes PLYApiErrorResponse as a JSON object with a single "error" key, and hands the
 * nested value to the adapter Moshi supplies for PLYApiError. Parsing uses a one-bit mask, so a
 * missing "error" key sends construction through the cached default-argument constructor.
 */
internal class PLYApiErrorResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYApiErrorResponse>() {
    private val options: JsonReader.Options

    private val nullablePLYApiErrorAdapter: JsonAdapter<PLYApiError?>

    @Volatile
    private var constructorRef: Constructor<PLYApiErrorResponse>? = null

    init {
        val options = JsonReader.Options.of("error")
        this.options = options
        val emptySet = emptySet<Annotation>()
        val nullablePLYApiErrorAdapter = moshi.adapter<PLYApiError?>(PLYApiError::class.java,
            emptySet,
            "error")
        this.nullablePLYApiErrorAdapter = nullablePLYApiErrorAdapter
    }

    override fun toString(): String {
        // 41 is 21 + 19 + 1 characters, so the builder never has to grow.
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("PLYApiErrorResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): PLYApiErrorResponse {
        var error: PLYApiError? = null

        // Only bit 0 is used; reading "error" turns -1 into 0xfffffffe, which is the value that
        // selects the primary constructor.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    error = nullablePLYApiErrorAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffffe.toInt()) {
            return PLYApiErrorResponse(error = error)
        } else {
            // Absent properties take their defaults through the synthetic constructor.
            val localConstructor: Constructor<PLYApiErrorResponse> = this.constructorRef ?: PLYApiErrorResponse::class.java.getDeclaredConstructor(PLYApiError::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // For input {} the mask stays -1, so error takes its declared default; the trailing
            // null fills the marker slot.
            return localConstructor.newInstance(error,
            mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PLYApiErrorResponse?) {
        if (value_ == null) {
            // The throw comes before beginObject, so nothing has been written to the writer when
            // it fails.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullablePLYApiErrorAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
