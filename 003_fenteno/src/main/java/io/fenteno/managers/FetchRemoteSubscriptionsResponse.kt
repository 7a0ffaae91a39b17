/*
 * Returns PLYManager's raw purchases response without checking for success.
 */
package io.fenteno.managers

import io.fenteno.models.PLYPurchaseResponse
import retrofit2.Response

internal suspend fun PLYManager.fetchRemoteSubscriptionsResponse(): Response<PLYPurchaseResponse> =
    apiService.getPurchases()
