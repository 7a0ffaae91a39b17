package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Parcelize
@Serializable
internal data class PLYApiErrorResponse(
    @SerialName("error")
    val error: PLYApiError? = null
) : Parcelable {

    companion object {

        /**
         * Returns null for a null body, a body without an error, or any decode failure; failures
         * are logged, never thrown.
         */
        fun parseError(json: String?): PLYApiError? {
            if (json == null) {
                return null
            }
            return try {
                PLYJsonProvider.json.decodeFromString(serializer(), json).error
            } catch (t: Throwable) {
                PLYLogger.w("Unable to parse $json", t)
                null
            }
        }

        /**
         * Reads the redemption error envelope (`code`, `email_hint`, `message`) from an error body, under
         * `error` when the body has that object, else at the top level. A null, empty or unreadable body
         * gives an envelope with no fields set; failures are logged, never thrown.
         */
        fun parseErrorEnvelope(json: String?): PLYErrorEnvelope {
            if (json.isNullOrBlank()) {
                return PLYErrorEnvelope()
            }
            return try {
                val root = PLYJsonProvider.json.parseToJsonElement(json) as? JsonObject ?: return PLYErrorEnvelope()
                val body = root["error"] as? JsonObject ?: root
                fun text(vararg keys: String): String? =
                    keys.firstNotNullOfOrNull { (body[it] as? JsonPrimitive)?.contentOrNull }
                PLYErrorEnvelope(
                    code = text("code") ?: (root["code"] as? JsonPrimitive)?.contentOrNull,
                    emailHint = text("email_hint", "emailHint"),
                    message = text("message") ?: ((body["messages"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.contentOrNull
                )
            } catch (t: Throwable) {
                PLYLogger.w("Unable to parse $json", t)
                PLYErrorEnvelope()
            }
        }
    }
}
