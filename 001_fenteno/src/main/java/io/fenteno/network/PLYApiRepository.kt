/*
 * Wraps a Retrofit interface of user, presentation, flow, purchase, receipt, configuration, log
 * and redemption endpoints in suspend methods that mostly hand back the raw Retrofit Response.
 * Each repository method builds an ApiService proxy from networkService.retrofit and forwards its
 * arguments. App-scoped paths get their first segment from sha1() of Fenteno.apiKey, or an empty
 * string when no key is set. Only getConfiguration acts on the response itself: on success it
 * writes configuration, products and time drift into PLYManager.storage, and on failure it throws
 * PLYError.Network. Callers of every other method must check isSuccessful themselves.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYConfigurationResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYLogsBody
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYRedemptionBody
import io.fenteno.models.PLYUserTransferResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.views.getCurrentDate
import io.fenteno.views.getTimeDrift
import io.fenteno.views.toFormattedDate
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Keeps no state besides networkService and reads networkService.retrofit again on every call, so
 * each request uses whatever instance that property returns at that moment.
 */
internal class PLYApiRepository(private val networkService: NetworkService) {

    interface ApiService {

        @POST("sdk_logs")
        suspend fun sendLogs(@Body logsBody: PLYLogsBody): Response<Void>

        @POST("users/transfers")
        suspend fun transfers(): Response<Void>

        @GET("users/is_transferred")
        suspend fun isTransferred(): Response<PLYUserTransferResponse>

        /**
         * The boolean header goes out as the text true or false. Each QueryMap entry becomes a
         * query parameter, so an empty map adds none.
         */
        @GET("app/{sha1}/presentations/{presentationId}")
        suspend fun getPresentation(@Path("sha1") sha1: String, @Path("presentationId") presentationId: String, @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false, @QueryMap options: Map<String, String> = emptyMap()): Response<PLYPresentationResponse>

        @GET("app/{sha1}/flows/by_vendor_id/{flowId}")
        suspend fun getPresentationForFlow(@Path("sha1") sha1: String, @Path("flowId") flowId: String, @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false): Response<PLYPresentationResponse>

        /**
         * Path values bind by name, not by position, so the argument order here can differ from
         * the segment order in the URL without changing the request.
         */
        @GET("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")
        suspend fun getPresentationForFlowAction(
            @Path("sha1") sha1: String,
            @Path("flowId") flowId: String,
            @Path("fromStepId") fromStepId: String,
            @Path("actionId") actionId: String?,
            @Path("version") version: String,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false
        ): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations_preview/{presentationId}")
        suspend fun getPresentationPreview(@Path("sha1") sha1: String, @Path("presentationId") presentationId: String): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations/{presentationId}/for_product/{productId}")
        suspend fun getPresentationForProduct(@Path("sha1") sha1: String, @Path("presentationId") presentationId: String, @Path("productId") productId: String, @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false): Response<PLYPresentationResponse>

        @GET("app/{sha1}/presentations/{presentationId}/for_plan/{planId}")
        suspend fun getPresentationForPlan(@Path("sha1") sha1: String, @Path("presentationId") presentationId: String, @Path("planId") planId: String, @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false): Response<PLYPresentationResponse>

        @POST("playstore/purchases")
        suspend fun verifyPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/restore")
        suspend fun restorePurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases")
        suspend fun verifyPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        /**
         * The store country travels as a header beside the receipt body; when the value is null
         * the header is omitted.
         */
        @POST("amazon/purchases")
        suspend fun verifyPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/observe")
        suspend fun syncPurchase(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("playstore/purchases/synchronize")
        suspend fun syncPurchaseAuto(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/observe")
        suspend fun syncPurchaseHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("huawei/purchases/synchronize")
        suspend fun syncPurchaseAutoHuawei(@Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST("amazon/purchases/observe")
        suspend fun syncPurchaseAmazon(@Header("X-STORE-COUNTRY") country: String?, @Body receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        /**
         * Passing "no-cache" asks the client's HTTP cache to revalidate with the server instead of
         * serving a stored copy. Null sends no Cache-Control header at all.
         */
        @GET("app/{sha1}/configuration")
        suspend fun getConfiguration(@Path("sha1") sha1: String, @Header("Cache-Control") cacheControl: String? = null): Response<PLYConfigurationResponse>

        /**
         * When provider is null the request carries no provider query parameter.
         */
        @GET("receipts/{id}")
        suspend fun checkReceipt(@Path("id") id: String, @Query("provider") provider: String? = null): Response<PLYReceiptResponse>

        @GET("app/{sha1}/paab/user_purchases")
        suspend fun getPurchases(@Path("sha1") sha1: String): Response<PLYPurchaseResponse>

        @GET("user_purchases")
        suspend fun getInternalPurchases(): Response<PLYPurchaseResponse>

        @POST("web_checkout/{provider}/purchases")
        suspend fun webCheckoutReceipt(@Path("provider") provider: String, @Body receiptBody: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse>

        @POST("redemptions")
        suspend fun redeem(@Body redemptionBody: PLYRedemptionBody): Response<PLYReceiptResponse>
    }

    /**
     * Suspend calls that return Response do not throw on HTTP error statuses; only I/O or
     * conversion failures surface as exceptions.
     */
    suspend fun transfers():  Response<Void> = networkService.retrofit.create(PLYApiRepository.ApiService::class.java).transfers()

    /**
     * Picks one of three endpoints, with productId taking precedence over planId. With productId
     * "p1" and planId "x" the for_product URL is used and planId is ignored. options only reach
     * the request when both ids are null.
     */
    suspend fun getPresentation(presentationId: String?, productId: String? = null, planId: String? = null, isTypedPaywallSupported: Boolean = false, options: Map<String, String> = emptyMap()): Response<PLYPresentationResponse> {
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        // Both null and "" map to "ply_default", so the path segment is never empty.
        val pid = if (presentationId.isNullOrEmpty()) "ply_default" else presentationId
        return if (productId != null) {
            service.getPresentationForProduct(apiKeySha1, pid, productId, isTypedPaywallSupported)
        } else if(planId != null) {
            service.getPresentationForPlan(apiKeySha1, pid, planId, isTypedPaywallSupported)
        } else {
            service.getPresentation(apiKeySha1, pid, isTypedPaywallSupported, options = options)
        }
    }

    suspend fun getPresentationForFlow(flowId: String, isTypedPaywallSupported: Boolean = false): Response<PLYPresentationResponse> {
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        return service.getPresentationForFlow(apiKeySha1, flowId, isTypedPaywallSupported)
    }

    /**
     * flowActionId is forwarded unchanged as the actionId path value.
     */
    suspend fun getPresentationForFlowAction(
        flowId: String,
        fromStepId: String,
        flowActionId: String?,
        flowVersion: String,
        isTypedPaywallSupported: Boolean = false
    ): Response<PLYPresentationResponse> {
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        return service.getPresentationForFlowAction(apiKeySha1, flowId, fromStepId, flowActionId, flowVersion, isTypedPaywallSupported)
    }

    suspend fun getPresentationPreview(presentationId: String?): Response<PLYPresentationResponse> {
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        // Uses the same "ply_default" fallback as getPresentation but sends neither the
        // typed-paywall header nor query options.
        return service.getPresentationPreview(apiKeySha1, if (presentationId.isNullOrEmpty()) "ply_default" else presentationId)
    }

    suspend fun verifyPurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).verifyPurchase(receiptBody)
    }

    suspend fun restorePurchase(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).restorePurchase(receiptBody)
    }

    suspend fun verifyPurchaseHuawei(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).verifyPurchaseHuawei(receiptBody)
    }

    suspend fun verifyPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        // The country header is taken from the receipt's amazonUserCountry and is absent when the
        // receipt or that field is null.
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).verifyPurchaseAmazon(receiptBody.receipt?.amazonUserCountry, receiptBody)
    }

    suspend fun syncPurchase(receiptBody: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse>  {
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        // auto true posts to the synchronize endpoint; false posts to observe.
        return if (auto) service.syncPurchaseAuto(receiptBody) else service.syncPurchase(receiptBody)
    }

    suspend fun syncPurchaseHuawei(receiptBody: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse>  {
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        return if (auto) service.syncPurchaseAutoHuawei(receiptBody) else service.syncPurchaseHuawei(receiptBody)
    }

    suspend fun syncPurchaseAmazon(receiptBody: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> {
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).syncPurchaseAmazon(receiptBody.receipt?.amazonUserCountry, receiptBody)
    }

    /**
     * Unlike its siblings, this method has side effects on PLYManager.storage and throws on
     * failure. A returned response is therefore always a successful one.
     */
    suspend fun getConfiguration(invalidateCache: Boolean = false): Response<PLYConfigurationResponse> {
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        val response = service.getConfiguration(apiKeySha1, cacheControl = if(invalidateCache) "no-cache" else null)
        if (response.isSuccessful) {
            PLYLogger.d("[getConfiguration] Configuration fetched")
            // Configuration is stored before the tolerance is read below, so the tolerance comes
            // from this response. A null body resets configuration to a default PLYConfiguration
            // and products to an empty list.
            PLYManager.storage.configuration = response.body()?.configuration ?: PLYConfiguration()
            PLYManager.storage.products = response.body()?.products ?: emptyList()

            // Time drift is only computed from a response that actually came from the network
            if(response.raw().networkResponse != null) {
                // Converts the configured minutes to milliseconds: a tolerance of 5 gives 300000,
                // and an unset tolerance gives 0.
                val timeDriftTolerance = (PLYManager.storage.configuration.eventsTimeDriftTolerance?.times(60 * 1000) ?: 0).toLong()
                // Dividing by 60000 turns the millisecond value back into the configured minute
                // count for the log.
                PLYLogger.d("Time drift tolerance: ${timeDriftTolerance / (60 * 1000)} minutes")

                // Reads the Date header of the network response; the result is null when the
                // header is missing.
                val apiDate = response.raw().networkResponse?.headers?.get("date")?.toFormattedDate()
                PLYLogger.d("Server date: $apiDate")
                val deviceDate = getCurrentDate()
                PLYLogger.d("Device date: $deviceDate")

                // The drift is computed between the server date and the device date with the
                // tolerance, and the result is stored for later readers of PLYManager.storage.
                PLYManager.storage.timeDrift = apiDate.getTimeDrift(deviceDate, timeDriftTolerance)
                PLYLogger.d("Time drift: ${PLYManager.storage.timeDrift / (60 * 1000)} minutes")
            }
        } else {
            // The error body stream can only be read once, so it is captured here and reused for
            // both the log and the thrown error.
            val errorString = response.errorBody()?.string()
            PLYLogger.e("[getConfiguration] Configuration could not be loaded: $errorString")
            when (response.code()) {
                // A 521 status throws immediately with a fixed message, so the server's error text
                // appears only in the log line above.
                521 -> throw PLYError.Network(response.code(), "[getConfiguration] Too many calls to start SDK")
                // A 403 status clears all stored data and then falls through to the generic throw
                // below. Any other failing status goes straight to that throw.
                403 -> {
                    PLYLogger.e("[getConfiguration] Access forbidden, check your API key")
                    PLYManager.storage.clear()
                }
            }
            // A blank or missing error body becomes a null message, so a body of only spaces is
            // not passed on as text.
            throw PLYError.Network(response.code(), if (errorString.isNullOrBlank()) null else errorString)
        }
        return response
    }

    suspend fun checkReceipt(receiptId: String, provider: String? = null): Response<PLYReceiptResponse> {
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        return service.checkReceipt(receiptId, provider)
    }

    suspend fun getPurchases(): Response<PLYPurchaseResponse> {
        // This purchase list is scoped by the key's sha1 path segment, whereas
        // getInternalPurchases calls an unscoped user_purchases path.
        val apiKeySha1 = Fenteno.apiKey?.sha1() ?: ""
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).getPurchases(apiKeySha1)
    }

    suspend fun getInternalPurchases(): Response<PLYPurchaseResponse> {
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).getInternalPurchases()
    }

    suspend fun isUserTransferred(): Response<PLYUserTransferResponse> {
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        return service.isTransferred()
    }

    suspend fun sendLogs(logs: String): Response<Void> {
        val service = networkService.retrofit.create(PLYApiRepository.ApiService::class.java)
        // The log text is wrapped in PLYLogsBody and serialized as the request body.
        return service.sendLogs(PLYLogsBody(logs))
    }

    suspend fun verifyWebCheckout(provider: String, receiptBody: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> {
        // provider fills the URL segment, so the receipt posts to a provider-specific path.
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).webCheckoutReceipt(provider,receiptBody)
    }

    /** Registers a web redemption token (`POST /redemptions`); the raw Response is returned. */
    suspend fun redeem(token: String): Response<PLYReceiptResponse> {
        // The token is wrapped in PLYRedemptionBody and serialized as the JSON body.
        return networkService.retrofit.create(PLYApiRepository.ApiService::class.java).redeem(PLYRedemptionBody(token))
    }
}
