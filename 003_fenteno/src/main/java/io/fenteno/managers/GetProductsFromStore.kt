/*
 * Queries the store for every non-empty plan list, logs the product IDs found and passes the
 * combined list to PLYProductsManager. On any error it logs, emits a StoreProductFetchFailed event
 * and cancels its own coroutine scope.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreProduct
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope

/**
 * Running inside coroutineScope lets the cancel call in the catch block end this scope, so the
 * caller sees a CancellationException instead of a normal return.
 */
internal suspend fun getProductsFromStore(subscriptions: List<PLYPlan>, nonConsumables: List<PLYPlan>, consumables: List<PLYPlan>): Unit = coroutineScope {
    PLYLogger.d("Fetching products from store...")
    val startTime = System.currentTimeMillis()
    val storeProducts: MutableList<StoreProduct> = mutableListOf()
    try {
        // Empty lists skip their store query, and results append in subscription, non-consumable,
        // consumable order.
        if (subscriptions.isNotEmpty()) {
            storeProducts.addAll(PLYStoreManager.getSubscriptions(subscriptions))
        }
        if (nonConsumables.isNotEmpty()) {
            storeProducts.addAll(PLYStoreManager.getNonConsumables(nonConsumables))
        }
        if (consumables.isNotEmpty()){
            storeProducts.addAll(PLYStoreManager.getConsumables(consumables))
        }

        val productsAsString = storeProducts.map { storeProduct ->
            buildString {
                append("\n").append(storeProduct.productId())
                storeProduct.basePlanId()?.let {
                    append("(").append(it).append(")")
                }
            }
        }
        PLYLogger.d("Found in store : $productsAsString")

        // Reached only when all requested queries succeeded, so partial lists are never passed on.
        PLYProductsManager.updateProducts(storeProducts)

        PLYLogger.internalLog("getProductsFromStore duration: ${(System.currentTimeMillis() - startTime)}ms")
    } catch (e: Throwable) {
        PLYLogger.e("Unable to retrieve products from store : ${e.message}", e)
        PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(e.message))
        cancel(CancellationException("Unable to connect to store", e))
    }

}
