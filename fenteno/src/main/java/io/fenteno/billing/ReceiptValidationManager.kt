package io.fenteno.billing

import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Validates the receipts of one [Store] with the Fenteno backend.
 *
 * A store hands each receipt to `validateReceipt` (purchase or restoration) or `synchronizeReceipt`
 * (observer sync, auto import). Once the backend has created the receipt, [checkReceipt] polls its
 * status (`GET receipts/{id}`) until a terminal status, the retry budget of the configuration, or
 * an error ends it; the status is then applied by `verifyReceiptStatusBody`.
 *
 * @property store the store whose purchases are validated; its state and current purchase are
 * updated from here.
 */
class ReceiptValidationManager(internal val store: Store) {

    /**
     * One receipt under validation and how its outcome is reported.
     *
     * @param parsedReceipt the receipt the backend returned when it was created
     * @param receipt the store receipt that was sent
     * @property isRestoration the receipt comes from a restoration, which ends in a restoration state
     * @property isSilent the restoration was started without user interaction
     * @param isLastValidation only the last receipt of a batch posts the final state
     * @param isSynchronization the receipt comes from a synchronization, reported to its handlers
     * instead of the purchase state
     */
    internal inner class Validator(
        parsedReceipt: PLYReceipt,
        receipt: PLYPurchaseReceipt,
        val isRestoration: Boolean = false,
        val isSilent: Boolean = false,
        isLastValidation: Boolean = true,
        isSynchronization: Boolean = false,
    ) {
        /** The backend receipt whose status is polled. */
        val responseReceipt: PLYReceipt = parsedReceipt

        /** The store receipt, consumed and keyed by its purchase token once validated. */
        val purchaseReceipt: PLYPurchaseReceipt = receipt

        /** True for the receipt that posts the final state of its batch. */
        val isLast: Boolean = isLastValidation

        /** True when the receipt comes from a synchronization. */
        val isSynchronize: Boolean = isSynchronization
    }

    /**
     * The polling scope of each receipt under validation. A terminal status cancels it, which ends
     * the polling of that receipt only.
     */
    private val pollingScopes = ConcurrentHashMap<Validator, CoroutineScope>()

    /**
     * Polls the status of the receipt of [validator] until it ends, and returns then.
     */
    internal suspend fun checkReceipt(validator: Validator) {
        val scope = CoroutineScope(Dispatchers.IO + Job() + coroutinesExceptionHandler)
        pollingScopes[validator] = scope
        try {
            scope.launch { pollReceipt(scope, validator) }.join()
        } finally {
            pollingScopes.remove(validator)
            scope.cancel()
        }
    }

    /**
     * Applies a receipt status read while polling [validator]'s receipt. Absent purchases count as
     * empty ones, which makes the entitlements be fetched again on completion.
     */
    internal suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        subscriptionStatus: PLYPurchaseResponse?,
        validator: Validator
    ) {
        val scope = pollingScopes[validator] ?: CoroutineScope(currentCoroutineContext())
        verifyReceiptStatusBody(scope, receipt, validator, subscriptionStatus ?: PLYPurchaseResponse())
    }

    /**
     * The last status check of [validator]'s receipt failed (HTTP error or no receipt in the body):
     * reports the error once and ends the polling, so no timeout is reported after it.
     */
    internal suspend fun checkingReceiptError(response: Response<PLYReceiptResponse>, validator: Validator) {
        val error = networkError(response)
        PLYLogger.w("Receipt status check failed ${error.message}")

        if (validator.isSynchronize || validator.isLast) {
            PLYEventManager.newEvent(
                PLYEvent.ReceiptFailed(
                    error = error,
                    planVendorId = store.currentPurchase?.plan?.vendorId,
                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
        }

        if (validator.isSynchronize) {
            PLYStoreManager.synchronizeErrorHandler?.invoke(error)
        } else if (validator.isLast) {
            failState(validator.isRestoration, validator.isSilent, error)
        }

        pollingScopes[validator]?.cancel()
    }

    /**
     * The backend refused to create the receipt: reports the error in the purchase or restoration
     * state. The purchase token of a new purchase stays pending, so that the store sends it again.
     */
    internal suspend fun onReceiptCreationError(
        response: Response<PLYReceiptResponse>,
        isRestoration: Boolean,
        isSilent: Boolean,
        receipt: PLYPurchaseReceipt
    ) {
        val error = networkError(response)
        PLYLogger.w("Receipt creation failed ${error.message}")

        if (!isRestoration) {
            PLYManager.storage.savePendingToken(receipt.purchaseToken)
        }

        PLYEventManager.newEvent(
            PLYEvent.ReceiptFailed(
                error = error,
                planVendorId = store.currentPurchase?.plan?.vendorId,
                lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
            )
        )
        failState(isRestoration, isSilent, error)
    }

    /**
     * Consumes (or acknowledges) a validated purchase in the store.
     */
    internal suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean? = store.consume(purchaseReceipt)

    /**
     * Reads the error body of a failed response. The body can be read only once.
     */
    internal suspend fun getErrorMessage(response: Response<PLYReceiptResponse>): String? {
        return try {
            withContext(Dispatchers.IO) { response.errorBody()?.string() }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }

    private suspend fun networkError(response: Response<PLYReceiptResponse>): PLYError =
        PLYError.Network(
            response.code(),
            PLYApiErrorResponse.parseError(getErrorMessage(response))?.format()
        )

    private fun failState(isRestoration: Boolean, isSilent: Boolean, error: PLYError) {
        if (isRestoration) {
            store.updateState(State.RestorationFailed(isSilent).apply { this.error = error })
        } else {
            store.updateState(State.PurchaseFailed.apply { this.error = error })
            PLYSessionManager.clearLastPurchasedActionPresentation()
        }
    }
}
