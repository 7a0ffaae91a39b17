/*
 * Fetches paywall presentations from the backend over Retrofit for three kinds of request: a
 * placement, a trigger event, and a step action inside a versioned flow. Each request method
 * builds an ApiService from the retrofit instance held by paywallService and puts the SHA-1 of the
 * API key from PortHolder's network configuration into the path. It converts the caller's
 * attribute maps into a PaywallCustomAttributes body through getAttributesBody and returns the raw
 * Retrofit Response unchanged. The typed-paywall flag and the optional display mode override are
 * passed straight through as headers.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.common.mapJsonValue
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.network.dto.PresentationResponseWrapper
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
     * JSON request body shared by all three endpoints; attribute values are nullable JsonElement,
     * so an individual attribute may be sent as JSON null.
     */
    @Serializable
    class PaywallCustomAttributes (
        @SerialName("custom_attributes")
        val customAttributes: Map<String, JsonElement?>,
        @SerialName("builtin_attributes")
        val builtInAttributes: Map<String, JsonElement?>,
        @SerialName("campaigns")
        val campaigns: List<String> = listOf()
    )

    internal interface ApiService {
        /**
         * Retrofit sends the Boolean header as its text form, and skips a header whose value is
         * null, so the display mode header is only present when an override is given.
         */
        @POST("app/{sha1}/presentations/for_placement/{placementId}")
        suspend fun getPresentationForPlacement(
            @Path("sha1") sha1: String,
            @Path("placementId") placementId: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/presentations/for_trigger/{eventName}")
        suspend fun getPresentationForEvent(
            @Path("sha1") sha1: String,
            @Path("eventName") eventName: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")
        suspend fun getPresentationForFlowAction(
            @Path("sha1") sha1: String,
            @Path("flowId") flowId: String,
            @Path("fromStepId") fromStepId: String,
            @Path("actionId") actionId: String?,
            @Path("version") version: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header("x-display-mode-override") displayModeOverride: String? = null,
        ): Response<PresentationResponseWrapper>
    }

    /**
     * Unlike the event and flow variants, this one has no default for isTypedPaywallSupported, so
     * every caller must choose it; none of the three methods uses the interface's false default.
     */
    suspend fun getPresentationForPlacement(
        placementId: String,
        attributes: Map<String, Any>,
        builtInAttributes: Map<String, Any>,
        isTypedPaywallSupported: Boolean,
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> {
        // A new service proxy is created on every call rather than cached on the repository.
        val service = paywallService.retrofit.create(ApiService::class.java)
        // The API key is sent hashed in the request path
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""

        return service.getPresentationForPlacement(sha1, placementId, getAttributesBody(
            attributes, builtInAttributes
        ), isTypedPaywallSupported, displayModeOverride)
    }

    internal suspend fun getPresentationForEvent(
        eventName: String,
        attributes: Map<String, Any>,
        builtInAttributes: Map<String, Any>,
        campaignsIds: List<String>,
        isTypedPaywallSupported: Boolean = true,
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> {
        val service = paywallService.retrofit.create(ApiService::class.java)
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""

        // Only the event request forwards campaign ids; the placement and flow requests rely on
        // getAttributesBody's empty-list default.
        return service.getPresentationForEvent(sha1, eventName, getAttributesBody(attributes, builtInAttributes, campaignsIds), isTypedPaywallSupported, displayModeOverride)
    }

    internal suspend fun getPresentationForFlowAction(
        flowId: String,
        fromStepId: String,
        flowActionId: String?,
        flowVersion: String,
        attributes: Map<String, Any>,
        builtInAttributes: Map<String, Any>,
        isTypedPaywallSupported: Boolean = true,
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> {
        val service = paywallService.retrofit.create(ApiService::class.java)
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""

        // Retrofit binds path values by annotation name, so version fills the {version} segment
        // even though it is passed after actionId.
        return service.getPresentationForFlowAction(
            sha1,
            flowId,
            fromStepId,
            flowActionId,
            flowVersion,
            getAttributesBody(attributes, builtInAttributes),
            isTypedPaywallSupported,
            displayModeOverride
        )
    }

    /**
     * Both attribute maps are converted key by key, keeping their keys; mapValues hands
     * mapJsonValue each whole Map.Entry, not just the value. For example, a map holding "age" to
     * 30 yields a map with the single key "age" whose value is whatever mapJsonValue makes of that
     * entry.
     */
    internal fun getAttributesBody(
        attributes: Map<String, Any>,
        builtInAttributes: Map<String, Any>,
        campaignsIds: List<String> = listOf()
    ) : PaywallCustomAttributes {
        val customAttributes = attributes.mapValues { mapJsonValue(it) }

        val builtIn  = builtInAttributes.mapValues { mapJsonValue(it) }

        return PaywallCustomAttributes(
            customAttributes,
            builtIn,
            campaignsIds
        )
    }
}
