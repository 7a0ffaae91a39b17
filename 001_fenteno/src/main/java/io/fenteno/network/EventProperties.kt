/*
 * Holds the optional property groups attached to an event and turns them into a map by serializing
 * to JSON with Moshi, then parsing the result with org.json. Every field defaults to null, so
 * callers set only the groups that apply.
 */
package io.fenteno.network

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import io.fenteno.views.toMap
import org.json.JSONObject

@Keep
@JsonClass(generateAdapter = true)
data class EventProperties(
    @Json(name = "error") val error: ErrorProperties? = null,
    @Json(name = "transaction") val transaction: TransactionProperty? = null,
    @Json(name = "url") val url: UrlProperty? = null,
    @Json(name = "payment") val payment: TransactionPayment? = null,
    @Json(name = "product") val product: ProductProperty? = null,
    @Json(name = "displayed_presentation") val displayedPresentation: String? = null,
    @Json(name = "plan") val plan: PlanProperty? = null,
    @Json(name = "presentation") val presentation: PresentationProperty? = null,
    @Json(name = "reason") val cancellationReason: CancellationReason? = null,
    @Json(name = "deeplink") val deeplink: DeeplinkProperty? = null,
) {
    /**
     * Returns null instead of throwing if any step fails, so callers must handle a missing map.
     */
    fun toMap(): Map<String, Any>? {
        return try {
            val moshi: Moshi = Moshi.Builder().build()
            // Moshi finds the adapter for this annotated class by name, which is
            // EventPropertiesJsonAdapter in this package.
            val jsonAdapter: JsonAdapter<EventProperties> = moshi.adapter(EventProperties::class.java)
            val json = jsonAdapter.toJson(this)
            JSONObject(json).toMap()
        } catch (e: Exception) {
            null
        }
    }
}
