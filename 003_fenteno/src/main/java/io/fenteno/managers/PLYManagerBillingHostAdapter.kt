/*
 * Implements BillingHostPort by forwarding each member to the PLYManager singleton, its storage or
 * its stored configuration. Billing code therefore sees only the port. The object holds no state.
 * Every getter reads at call time, so results follow PLYManager as it initializes and as storage
 * changes.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

internal object PLYManagerBillingHostAdapter : BillingHostPort {
    /**
     * Non-null counterpart of safeContext, with PLYManager.requireContext deciding what happens
     * before a context exists.
     */
    override fun requireContext(): Context = PLYManager.requireContext()
    override val safeContext: Context? get() = PLYManager.safeContext
    override val isInitialized: Boolean get() = PLYManager.isInitialized
    override fun getPendingTokens(): List<String> = PLYManager.storage.getPendingTokens()
    /**
     * Upgrade, downgrade and same-level changes each have their own configured plan update policy.
     */
    override fun getPolicyUpgrade(): PLYPlanUpdatePolicy = PLYManager.storage.configuration.policyUpgrade
    override fun getPolicyDowngrade(): PLYPlanUpdatePolicy = PLYManager.storage.configuration.policyDowngrade
    override fun getPolicyEqgrade(): PLYPlanUpdatePolicy = PLYManager.storage.configuration.policyEqgrade
    override suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData>? =
        PLYManager.getInternalUserSubscriptions()
    override fun savePendingToken(token: String) = PLYManager.storage.savePendingToken(token)
    override fun getProducts(): List<PLYProduct> = PLYManager.storage.getProducts()
    override fun getVendorUserId(): String? = PLYManager.storage.getVendorUserId()
}
