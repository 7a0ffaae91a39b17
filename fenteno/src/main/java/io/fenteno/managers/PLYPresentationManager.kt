package io.fenteno.managers

import android.content.res.Configuration
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.models.PLYError
import io.fenteno.models.Presentation
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.dto.PresentationResponse
import io.fenteno.network.dto.PresentationResponseWrapper
import io.fenteno.network.dto.toDomain
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import retrofit2.Response
import kotlin.time.TimeSource

/**
 * Fetches presentations and follows the one on screen.
 *
 * [getPresentation] routes a [PLYPresentationRequest] to the endpoint that serves it (placement,
 * trigger event and flow steps on the paywall host, screen, product, plan, flow and preview on the
 * API host), turns the answer into a [Presentation] and keeps it in [PresentationRegistry], so the
 * view that displays a preloaded presentation finds it there instead of fetching it again.
 */
internal object PLYPresentationManager {

    /**
     * The presentation handed to [io.fenteno.managers.presentation.PLYPresentationDisplayController]
     * for display: it gets the outcome when its screen closes.
     */
    @Volatile
    var displayedPresentation: PLYPresentationBase.Loaded? = null

    /**
     * Dark assets are used with [PLYThemeMode.DARK], and with [PLYThemeMode.SYSTEM] when the device
     * is in night mode.
     */
    fun isDarkModeEnabled(): Boolean = when (Fenteno.themeMode) {
        PLYThemeMode.DARK -> true
        PLYThemeMode.LIGHT -> false
        PLYThemeMode.SYSTEM -> PLYManager.safeContext?.resources?.configuration?.uiMode
            ?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Returns the presentation of [presentationRequest] (a view with no request yet asks with an empty one).
     *
     * A request that carries the id of a presentation fetched before gets it back from
     * [PresentationRegistry]; a [template] (the presentation's JSON) is decoded instead of fetched;
     * otherwise the presentation is fetched. [fromOutside] is true when the app fetches the
     * presentation itself (preload, display): it then accepts every presentation type, so the
     * backend may answer with a deactivated or client presentation instead of a fallback.
     *
     * @throws PLYError.Network when the backend answers with an error (404 for an unknown placement)
     */
    suspend fun getPresentation(
        presentationRequest: PLYPresentationRequest?,
        displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
        template: String? = null,
        fromOutside: Boolean = false,
    ): Presentation {
        val request = presentationRequest ?: PLYPresentationRequest()
        findCachedPresentation(
            requestId = request.requestId ?: request.cachedPresentationId,
        )?.let {
            return it
        }

        val presentation = if (template != null) {
            PLYJsonProvider.json.decodeFromString(PresentationResponse.serializer(), template).toDomain()
        } else {
            val start = TimeSource.Monotonic.markNow()
            val response = request.fetchPresentationResponse(displayMode, fromOutside)
            val body = response.body()?.presentation
            if (!response.isSuccessful || body == null) {
                PLYLogger.e("Presentation request failed with status ${response.code()}: ${response.errorBody()?.string() ?: response.message()}")
                throw PLYError.Network(
                    statusCode = response.code(),
                    message = "Unable to retrieve presentation (HTTP ${response.code()})",
                )
            }
            body.toDomain().copy(requestDuration = start.elapsedNow().inWholeMilliseconds, contentId = request.contentId ?: body.contentId)
        }

        request.cachedPresentationId = presentation.requestId
        PresentationRegistry.register(presentation)
        try {
            presentation.prefetchPresentationImages()
        } catch (e: Exception) {
            PLYLogger.w("Prefetch of the presentation images failed: ${e.message}")
        }
        return presentation
    }

    /**
     * Sends [request] to its endpoint: a flow action (flow and action id) and a trigger event go to
     * the paywall host, so does a placement; a flow id, a preview, or a screen id (with a product or
     * a plan) go to the API host. [async] true lets the backend answer with any presentation type.
     */
    internal suspend fun presentationRequest(
        displayMode: PLYPresentationDisplayMode?,
        request: PLYPresentationRequest,
        async: Boolean,
    ): Response<PresentationResponseWrapper> {
        val flow = request.flow
        return PLYManager.network {
            when {
                displayMode == PLYPresentationDisplayMode.PREVIEW ->
                    PLYManager.apiService.getPresentationPreview(request.presentationId).toWrapper()

                flow != null && request.flowActionId != null ->
                    PLYManager.paywallRepository.getPresentationForFlowAction(
                        flowId = flow.id ?: "",
                        fromStepId = flow.stepId ?: "",
                        flowActionId = request.flowActionId,
                        flowVersion = flow.version ?: "",
                        attributes = customAttributes(),
                        builtInAttributes = builtInAttributes(),
                        isTypedPaywallSupported = async,
                        displayModeOverride = request.displayModeOverride,
                    )

                request.flowId != null ->
                    PLYManager.apiService.getPresentationForFlow(request.flowId, async).toWrapper()

                request.eventId != null ->
                    PLYManager.paywallRepository.getPresentationForEvent(
                        eventName = request.eventId,
                        attributes = customAttributes(),
                        builtInAttributes = builtInAttributes(),
                        campaignsIds = request.campaignIds,
                        isTypedPaywallSupported = async,
                        displayModeOverride = request.displayModeOverride,
                    )

                request.placementId != null ->
                    PLYManager.paywallRepository.getPresentationForPlacement(
                        placementId = request.placementId,
                        attributes = customAttributes(),
                        builtInAttributes = builtInAttributes(),
                        isTypedPaywallSupported = async,
                        displayModeOverride = request.displayModeOverride,
                    )

                else ->
                    PLYManager.apiService.getPresentation(
                        presentationId = request.presentationId,
                        productId = request.productId,
                        planId = request.planId,
                        isTypedPaywallSupported = async,
                        options = request.queryOptions,
                    ).toWrapper()
            }
        }
    }

    /** The user attributes sent with paywall requests for targeting. */
    private fun customAttributes(): Map<String, Any> =
        PLYUserDataStorage.userAttributes.filterValues { it != null }.mapValues { it.value!! }

    /** The attributes of the session (offer eligibility, counters) sent with paywall requests. */
    private fun builtInAttributes(): Map<String, Any> =
        PLYSessionManager.sessionStorageToMap().filterValues { it != null }.mapValues { it.value!! }

    /** The API host answers with the 5.7 envelope; its presentation is the same JSON. */
    private fun Response<PLYPresentationResponse>.toWrapper(): Response<PresentationResponseWrapper> =
        if (isSuccessful) {
            Response.success(PresentationResponseWrapper(body()?.presentation), raw())
        } else {
            @Suppress("UNCHECKED_CAST")
            (this as Response<PresentationResponseWrapper>)
        }

    /** A presentation fetched before: by its request id, else by screen and placement. */
    fun findCachedPresentation(
        requestId: String?,
        presentationVendorId: String? = null,
        placementId: String? = null,
    ): Presentation? = PresentationRegistry.resolve(requestId, presentationVendorId, placementId)

    /**
     * [presentation] is on screen: it becomes the last displayed presentation (events, purchases).
     */
    fun sessionStarted(presentation: PLYPresentationBase.Loaded?) {
        if (presentation == null) return
        PLYSessionManager.lastDisplayedPresentation = presentation
        PLYStoreManager.setContentId(presentation.contentId)
    }

    /**
     * No presentation is on screen any longer. The last displayed one stays: the screens still being
     * torn down read it (a flow's step sends no close of its own).
     */
    fun sessionClosed() {
        PresentationRegistry.clearStepIndex()
    }

    /**
     * The screen closed: its outcome (close reason, purchase, plan) goes to [closeCallback], to the
     * displayed presentation's `onDismissed` and state, and to the app's default dismiss handler.
     */
    fun sendResultCallback(closeCallback: ((PLYPresentationOutcome) -> Unit)?) {
        val presentation = displayedPresentation
        displayedPresentation = null
        val pending = PLYPresentationViewController.consumeOutcome() ?: PLYPresentationOutcome()
        val outcome = pending.copy(presentation = pending.presentation ?: presentation)

        closeCallback?.invoke(outcome)
        presentation?.let {
            if (it.onDismissed !== closeCallback) it.onDismissed?.invoke(outcome)
            it.emitState(PLYPresentationState.Dismissed(outcome))
        }
        PLYPresentationViewController.defaultCallbackDismissHandler?.invoke(outcome)
    }
}
