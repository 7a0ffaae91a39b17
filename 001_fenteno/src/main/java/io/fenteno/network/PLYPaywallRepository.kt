/*
 * Builds and sends POST requests that fetch a presentation for a placement, a tracked event or a
 * flow action step. Each repository method creates a Retrofit proxy of ApiService from the shared
 * paywallService. It derives the app path segment from the SHA-1 of Fenteno.apiKey, falling back
 * to an empty string when no key is set. It also wraps the caller's attribute maps into a
 * PaywallCustomAttributes body through getAttributesBody. The Response is returned as it is, so
 * status checks and body parsing are left to the caller.
 */
package io.fenteno.network

import io.fenteno.common.mapJsonValue
import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPresentationResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal class PLYPaywallRepository(
    private val paywallService: PaywallService
) {

    /**
     * Retrofit endpoint declarations that return the raw Response, so non-2xx codes reach the
     * caller as a value. The header defaults to false here, but every repository method passes an
     * explicit value.
     */
    internal interface ApiService {

        /**
         * Returns the presentation for a tracked event
         *
         * @param eventName (required) name of the event to track
         * @param body custom and built-in attributes, with the campaigns ids
         */
        @POST("app/{sha1}/presentations/for_trigger/{eventName}")
        suspend fun getPresentationForEvent(
            @Path("sha1") sha1: String,
            @Path("eventName") eventName: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
        ): Response<PLYPresentationResponse>

        @POST("app/{sha1}/presentations/for_placement/{placementId}")
        suspend fun getPresentationForPlacement(
            @Path("sha1") sha1: String,
            @Path("placementId") placementId: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
        ): Response<PLYPresentationResponse>

        /**
         * Retrofit matches path placeholders by name, so this parameter order can differ from the
         * order in the URL.
         */
        @POST("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")
        suspend fun getPresentationForFlowAction(
            @Path("sha1") sha1: String,
            @Path("flowId") flowId: String,
            @Path("fromStepId") fromStepId: String,
            @Path("actionId") actionId: String?,
            @Path("version") version: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
        ): Response<PLYPresentationResponse>
    }

    /**
     * Unlike the event and flow variants, the caller must choose the header value here. No
     * campaigns are passed, so the body carries an empty list.
     */
    suspend fun getPresentationForPlacement(
        placementId: String,
        attributes: Map<String,Any?>,
        builtInAttributes: Map<String,Any?>,
        isTypedPaywallSupported: Boolean
    ) = paywallService.retrofit.create(ApiService::class.java).getPresentationForPlacement(
        sha1 = Fenteno.apiKey?.sha1() ?: "",
        placementId = placementId,
        body = getAttributesBody(attributes, builtInAttributes),
        isTypedPaywallSupported = isTypedPaywallSupported
    )

    /**
     * Only this entry point forwards campaign ids into the body, and its header defaults to true.
     */
    internal suspend fun getPresentationForEvent(
        eventName: String,
        attributes: Map<String,Any?>,
        builtInAttributes: Map<String,Any?>,
        campaignsIds: List<String>,
        isTypedPaywallSupported: Boolean = true
    ) = paywallService.retrofit.create(ApiService::class.java).getPresentationForEvent(
        sha1 = Fenteno.apiKey?.sha1() ?: "",
        eventName = eventName,
        body = getAttributesBody(attributes, builtInAttributes, campaignsIds),
        isTypedPaywallSupported = isTypedPaywallSupported
    )

    /**
     * Attributes are sent without campaigns, and the header defaults to true, as it does for
     * events.
     */
    internal suspend fun getPresentationForFlowAction(
        flowId: String,
        fromStepId: String,
        actionId: String?,
        version: String,
        attributes: Map<String,Any?>,
        builtInAttributes: Map<String,Any?>,
        isTypedPaywallSupported: Boolean = true
    ) = paywallService.retrofit.create(ApiService::class.java).getPresentationForFlowAction(
        sha1 = Fenteno.apiKey?.sha1() ?: "",
        flowId = flowId,
        actionId = actionId,
        fromStepId = fromStepId,
        version = version,
        body = getAttributesBody(attributes, builtInAttributes),
        isTypedPaywallSupported = isTypedPaywallSupported,
    )

    /**
     * Keeps every key and converts each entry with mapJsonValue into a JsonElement. For example,
     * an attribute map of "age" to 30 yields a body map with key "age" holding that value's JSON
     * form.
     */
    internal fun getAttributesBody(attributes: Map<String,Any?>,
                          builtInAttributes: Map<String,Any?>,
                          campaignsIds: List<String> = listOf()
    ) = PaywallCustomAttributes(
        customAttributes = (attributes).mapValues { it.mapJsonValue() },
        builtInAttributes = (builtInAttributes).mapValues { it.mapJsonValue() },
        campaigns = campaignsIds
    )

    /**
     * Serialized request body: the SerialName values set the JSON field names, and campaigns
     * defaults to empty.
     */
    @Serializable
    class PaywallCustomAttributes(
        @SerialName("custom_attributes") val customAttributes: Map<String,JsonElement?>,
        @SerialName("builtin_attributes") val builtInAttributes: Map<String,JsonElement?>,
        @SerialName("campaigns") val campaigns: List<String> = listOf()
    )
}
