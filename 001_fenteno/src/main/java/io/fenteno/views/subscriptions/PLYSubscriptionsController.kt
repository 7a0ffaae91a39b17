/*
 * Holds the subscription that the detail screen reads when its view is created.
 */
package io.fenteno.views.subscriptions

import io.fenteno.models.PLYSubscriptionData

object PLYSubscriptionsController {

    var data: PLYSubscriptionData? = null

}
