/*
 * Supplies request context to the network layer by reading the store, session, manager and
 * presentation singletons at each call. Nothing is cached. Privacy checks go through the shared
 * privacy gates adapter.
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
     * Unmapped store types and a null storeType both fall to else and yield null.
     */
    override fun getStoreKind(): StoreKind? = when (PLYStoreManager.storeType) {
        StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
        StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
        StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
        else -> null
    }

    /**
     * Raw enum name, independent of the StoreKind mapping above.
     */
    override fun getStoreName(): String? = PLYStoreManager.storeType?.name

    override fun getSessionId(): String? = PLYSessionManager.sessionId?.toString()

    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override fun getLanguage(): Locale = PLYManager.getLanguage()

    /**
     * Drops entries whose simpleName is null and sorts, so registration order never changes the
     * result.
     */
    override fun getInterceptedActionNames(): List<String> =
        PLYPresentationViewController.interceptedActions()
            .mapNotNull { it.simpleName?.uppercase() }
            .sorted()

    override val hasDefaultCallbackResultHandler: Boolean
        get() = PLYPresentationViewController.defaultCallbackResultHandler != null
}
