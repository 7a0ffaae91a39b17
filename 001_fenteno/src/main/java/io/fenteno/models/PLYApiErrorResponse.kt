package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
    }
}
