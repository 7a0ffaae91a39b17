/*
 * Implements StorageDependenciesPort by forwarding to PLYManager, its configuration,
 * PLYSessionManager and PLYProductsManager, reading each value when asked. It reuses the same
 * privacy gates adapter as the network adapter.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependenciesPort
import io.fenteno.models.PLYProduct

internal object PLYManagerStorageDependenciesAdapter : StorageDependenciesPort {
    override val safeContext: Context?
        get() = PLYManager.safeContext

    override fun getOfferingMaxNumber(): Int = PLYManager.storage.configuration.offeringMaxNumber

    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override fun getNumberOfAppSessions(): Int = PLYSessionManager.getNumberOfAppSessions()

    /**
     * Passes the fetch flag through unchanged.
     */
    override suspend fun allProducts(fetch: Boolean): List<PLYProduct>? =
        PLYProductsManager.allProducts(fetch)

    override val isConfigured: Boolean
        get() = PLYManager.isConfigured

    /**
     * Returns PLYManager.configure()'s nullable Boolean as is.
     */
    override suspend fun configure(): Boolean? = PLYManager.configure()
}
