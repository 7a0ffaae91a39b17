/*
 * Like the remote fetch, but calls the API service's internal purchases method, unchecked.
 */
package io.fenteno.managers

import io.fenteno.models.PLYPurchaseResponse
import retrofit2.Response

internal suspend fun PLYManager.internalUserSubscriptionsResponse(): Response<PLYPurchaseResponse> =
    apiService.getInternalPurchases()
