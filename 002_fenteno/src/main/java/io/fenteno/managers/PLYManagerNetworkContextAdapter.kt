/*
 * Answers NetworkContextPort queries from current manager state. Every property except
 * privacyGates is a getter that reads PLYStoreManager, PLYSessionManager, PLYManager or
 * PLYPresentationViewController each time it is accessed. privacyGates is fixed to
 * PLYManagerPrivacyGatesAdapter once.
 */
package io.fenteno.managers

import io.fenteno.ext.StoreType
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Locale

internal object PLYManagerNetworkContextAdapter : NetworkContextPort {

    /**
     * A null store type, or any store type other than the three mapped below, yields null.
     */
    override val storeKind: StoreKind?
        get() = when (PLYStoreManager.getStoreType()) {
            StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
            StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
            StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
            else -> null
        }

    override val storeName: String?
        get() = PLYStoreManager.getStoreType()?.name

    override val sessionId: String?
        get() = PLYSessionManager.sessionId?.toString()

    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override val language: Locale
        get() = PLYManager.language

    /**
     * Entries whose simpleName is null are dropped. Sorting makes the list independent of the
     * order interceptedActions() returns.
     */
    override val interceptedActionNames: List<String>
        get() = PLYPresentationViewController.interceptedActions()
            .mapNotNull { it.simpleName?.uppercase() }
            .sorted()

    override val hasDefaultCallbackDismissHandler: Boolean
        get() = PLYPresentationViewController.defaultCallbackDismissHandler != null
}
