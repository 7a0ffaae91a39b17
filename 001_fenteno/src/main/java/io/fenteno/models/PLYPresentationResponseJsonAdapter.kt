/*
 * Converts between a JSON object holding a single presentation key and PLYPresentationResponse for
 * Moshi. fromJson records in a one-bit mask whether the key appeared, then uses the plain
 * constructor when it did or a reflectively found and cached defaults constructor when it did not;
 * toJson writes the one key back.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.network.dto.PresentationResponse
import java.lang.reflect.Constructor

internal class PLYPresentationResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<PLYPresentationResponse>() {

    /**
     * Index 0 is the only known key; any other key is skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("presentation")

    /**
     * Despite its name, this adapter reads PresentationResponse, the type of the presentation
     * property.
     */
    private val nullablePLYPresentationAdapter: JsonAdapter<PresentationResponse?> =
        moshi.adapter(PresentationResponse::class.java, emptySet(), "presentation")

    @Volatile
    private var constructorRef: Constructor<PLYPresentationResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("PLYPresentationResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): PLYPresentationResponse {
        var presentation: PresentationResponse? = null
        // Bit 0 stays set only if presentation never appears.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is stored as null and still counts as present, so the
                    // declared default is not used.
                    presentation = nullablePLYPresentationAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equal only when bit 0 was cleared. With {} the mask stays -1, so the else branch has the
        // defaults constructor use the declared default for presentation.
        if (mask == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PLYPresentationResponse(
                presentation = presentation,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<PLYPresentationResponse> = this.constructorRef ?:
                PLYPresentationResponse::class.java.getDeclaredConstructor(
                    PresentationResponse::class.java,
                    kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // Arguments follow the declared parameter order: the value, then the mask, then a null
            // marker.
            return localConstructor.newInstance(
                presentation,
                mask,
                /* DefaultConstructorMarker */ null,
            )
        }
    }

    /**
     * A null value throws; callers who need null output wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: PLYPresentationResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("presentation")
        nullablePLYPresentationAdapter.toJson(writer, value_.presentation)
        writer.endObject()
    }
}
