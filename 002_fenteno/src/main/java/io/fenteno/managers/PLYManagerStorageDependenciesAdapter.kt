package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.OfferIdentifiers
import io.fenteno.internal.contracts.PlanIdentifiers
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependenciesPort

/**
 * `StorageDependenciesPort` adapter — gives the storage layer access to the
 * `PLYManager`, session, products and privacy singletons it can't reach directly.
 */
internal object PLYManagerStorageDependenciesAdapter : StorageDependenciesPort {
    override val safeContext: Context? get() = PLYManager.safeContext
    override fun isInitialized(): Boolean = PLYManager.isInitialized
    /**
     * Read through a getter on each access, so a replaced configuration is seen immediately.
     */
    override val offeringMaxNumber: Int get() = PLYManager.configuration.offeringMaxNumber
    /**
     * This is the same gates object the network adapter uses, so both layers see identical privacy
     * decisions.
     */
    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter
    override fun getNumberOfAppSessions(): Int = PLYSessionManager.getNumberOfAppSessions()

    /**
     * Fetches the product list via `PLYProductsManager.allProducts(fetch)` and
     * flattens each plan and its promo offers into the [PlanIdentifiers] shape.
     */
    override suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers> {
        // fetch is passed through unchanged to decide whether products are fetched.
        val products = PLYProductsManager.allProducts(fetch)
        // This yields one entry per plan, in product order. For example, products with 2 and 1
        // plans give 3 entries; a plan without promo offers gets an empty offer list.
        return products.flatMap { it.plans }.map { plan ->
            PlanIdentifiers(
                plan.publicId,
                plan.vendorId,
                plan.promoOffers.map { offer ->
                    OfferIdentifiers(
                        offer.publicId,
                        offer.vendorId,
                    )
                },
            )
        }
    }
    override fun isConfigured(): Boolean = PLYManager.isConfigured
    override suspend fun configure(): Boolean = PLYManager.configure()
}
