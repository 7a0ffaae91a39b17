/*
 * Converts a purchase response into PLYSubscriptionData entries by looking up each purchase's
 * planId in the product list from PLYProductsManager. Active subscriptions and non-consumables go
 * into one list and expired subscriptions into another; any purchase whose lookup returns null is
 * left out.
 */
package io.fenteno.models

import io.fenteno.managers.PLYProductsManager

/**
 * All subscriptions come before all non-consumables in the result, whatever order they were bought
 * in.
 */
internal suspend fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> {
    val products = PLYProductsManager.allProducts(fetch = false)
    val subscriptionsData = mutableListOf<PLYSubscriptionData>()

    subscriptionsData.addAll(subscriptions.mapNotNull {
        // A null pair means the planId matched no known product, so this subscription is skipped
        // instead of raising an error.
        val pair = findProductAndPlan(products, it.planId)
        if(pair == null)
            null
        else {
            val (product, plan) = pair

            // Add the plan to the subscription
            PLYSubscriptionData(
                data = it.copy(
                    plan = plan
                ),
                plan = plan,
                product = product
            )
        }
    })

    // Non-consumables are built as new PLYSubscription values from only the fields listed below,
    // so every other field takes its constructor default.
    subscriptionsData.addAll(nonConsumables.mapNotNull {
        val pair = findProductAndPlan(products, it.planId)
        if(pair == null)
            null
        else {
            val (product, plan) = pair

            PLYSubscriptionData(
                data = PLYSubscription(
                    id = it.id,
                    storeType = it.storeType,
                    purchaseToken = it.purchaseToken,
                    planId = it.planId,
                    environment = it.environment,
                    contentId = it.contentId,
                    plan = plan
                ),
                plan = plan,
                product = product
            )
        }
    })

    return subscriptionsData
}

/**
 * Uses the same lookup as toSubscriptionData but reads only expiredSubscriptions; unmatched
 * entries are dropped the same way.
 */
internal suspend fun PLYPurchaseResponse.toExpiredSubscriptionData(): List<PLYSubscriptionData> {
    val products = PLYProductsManager.allProducts(fetch = false)

    return expiredSubscriptions.mapNotNull {
        val pair = findProductAndPlan(products, it.planId)
        if(pair == null)
            null
        else {
            val (product, plan) = pair

            // Add the plan to the subscription
            PLYSubscriptionData(
                data = it.copy(
                    plan = plan
                ),
                plan = plan,
                product = product
            )
        }
    }
}
