package io.fenteno.storage.internal

import io.fenteno.models.PLYPlan
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions

/**
 * Callback hooks through which storage classes reach back into the SDK.
 */
internal object StorageComponents {

    /**
     * Called every time a user subscription data set is loaded.
     */
    @Volatile
    var subscriptionsReshaper: (suspend (PLYUserSubscriptions) -> Unit)? = null

    /**
     * Resolves a [PLYPlan] from its id.
     */
    @Volatile
    var planResolver: (suspend (String) -> PLYPlan?)? = null

    /**
     * Provider for the active [PLYSessionStorage]; may return `null`.
     */
    @Volatile
    var sessionStorageProvider: (() -> PLYSessionStorage?)? = null

    /**
     * Provider for the shared [PLYStorage]; may return `null`.
     */
    @Volatile
    var sharedStorageProvider: (() -> PLYStorage?)? = null
}
