/*
 * Models the states a store purchase flow can report, from setup and disconnection through
 * purchase, restore, synchronization, validation and web checkout. States with no data are
 * singleton objects. States that carry receipts, plans, silent flags, error details or checkout
 * details are classes built for each event.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt

@ExcludeGenerated
sealed class State {

    /**
     * Mutable and held per instance. On the object states it lives on the one shared singleton, so
     * a value set there stays visible to every later use of that state until it is reset.
     */
    var error: PLYError? = null

    override fun toString(): String {
        // Returns only the runtime class name, such as "Setup" or "RestorePurchases", so payload
        // fields like receipt lists never appear in logs.
        return javaClass.simpleName
    }

    @ExcludeGenerated
    object Empty : State()

    @ExcludeGenerated
    object Setup : State()

    @ExcludeGenerated
    object Disconnected : State()

    @ExcludeGenerated
    object ItemNotOwned : State()

    @ExcludeGenerated
    object AlreadyPurchased : State()

    @ExcludeGenerated
    object PurchaseFailed : State()

    @ExcludeGenerated
    class RestorePurchases( val list: List<PLYPurchaseReceipt>, val isSilent: Boolean) : State()
    object RestoreStarted : State()

    @ExcludeGenerated
    class RestorationComplete( val plan: PLYPlan? = null, val isSilent: Boolean ) : State()

    @ExcludeGenerated
    class RestorationFailed( val isSilent: Boolean ) : State()

    @ExcludeGenerated
    class RestorationNoProducts( val isSilent: Boolean ) : State()

    @ExcludeGenerated
    class SynchronizePurchases( val list: List<PLYPurchaseReceipt>, val auto: Boolean = false ) : State()

    @ExcludeGenerated
    class Error(val errorCode: Int, val message: String? = null): State()

    @ExcludeGenerated
    class ConsumedError(val purchaseToken: String?, val message: String?) : State()

    @ExcludeGenerated
    class PurchaseComplete( val plan: PLYPlan? = null ) : State()

    @ExcludeGenerated
    class PurchaseDeferred : State() {
        var planVendorId: String? = null
        var offerVendorId: String? = null
    }

    @ExcludeGenerated
    object NotAvailable: State()

    @ExcludeGenerated
    class ValidatePurchase( var receipt: PLYPurchaseReceipt, val isRestoration: Boolean = false ) : State()

    @ExcludeGenerated
    class WebCheckoutStarted( val provider: String, val clientReferenceId: String, val url: String ) : State()

    @ExcludeGenerated
    object WebCheckoutTransmitting: State()
}
