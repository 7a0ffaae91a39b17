/*
 * Lets a presentation request fetch itself: it passes itself, the display mode and the async flag
 * to the presentation manager and returns the raw Retrofit response.
 */
package io.fenteno.managers

import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.dto.PresentationResponseWrapper
import retrofit2.Response

/**
 * Requests the presentation from the network
 */
internal suspend fun PLYPresentationRequest.fetchPresentationResponse(
    displayMode: PLYPresentationDisplayMode?,
    async: Boolean
): Response<PresentationResponseWrapper> {
    return PLYPresentationManager.presentationRequest(displayMode, this, async)
}
