package io.fenteno.models

/**
 * The first product that holds a plan with id [planId], with that plan; null when none does.
 */
internal fun findProductAndPlan(products: List<PLYProduct>, planId: String?): Pair<PLYProduct, PLYPlan>? {
    products.forEach { product ->
        product.plans.firstOrNull { it.id == planId }?.let { plan ->
            return product to plan
        }
    }
    return null
}
