/*
 * Configures the manager, fetches products, then returns the stored product list.
 */
package io.fenteno.managers

import io.fenteno.models.PLYProduct

suspend internal fun loadAllProducts() : List<PLYProduct> {
    PLYManager.configure()
    PLYProductsManager.fetchProducts()
    return PLYManager.storage.products
}
