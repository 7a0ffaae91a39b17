/*
 * Callback that receives either the loaded subscription list or the failure that stopped loading.
 */
package io.fenteno.ext

import io.fenteno.models.PLYSubscriptionData

interface SubscriptionsListener {
    fun onSuccess(list: List<PLYSubscriptionData>)
    fun onFailure(throwable: Throwable)
}
