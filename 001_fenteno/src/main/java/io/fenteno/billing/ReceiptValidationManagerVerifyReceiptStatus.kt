/*
 * Turns the validation status of one purchase receipt into the outcome of a purchase, restore or
 * synchronize run. The status picks a branch. COMPLETED consumes the purchase, unless
 * synchronizing, then refreshes entitlements and products, emits a validated event and reports
 * success. FAILED, PENDING and unknown statuses report errors, TRANSMITTING only consumes, and
 * VERIFYING does nothing. The validator flags decide who is told: synchronize runs go to the
 * synchronize handlers, while the last receipt of a run updates the store state. Every branch
 * except VERIFYING and TRANSMITTING ends by cancelling the given scope.
 */
package io.fenteno.billing

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.getCurrentDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * As an extension, consume and store resolve against this ReceiptValidationManager; purchases is
 * read only by the entitlement refresh in the COMPLETED branch.
 */
internal suspend fun ReceiptValidationManager.verifyReceiptStatusBody(scope: CoroutineScope, receipt: PLYReceipt, validator: ReceiptValidationManager.Validator, purchases: PLYPurchaseResponse) {
    // Cancels the job of the passed scope and its children; statements after a call still run
    // until a suspension point observes the cancellation, which is why some branches also return.
    fun cancel() { scope.cancel() }
    
                // VERIFYING and TRANSMITTING leave the scope active, so work in it can continue
                // after this call.
                when (receipt.validationStatus) {
                    PLYReceiptStatus.COMPLETED -> {
                        try {
                            // Synchronize runs skip consuming, the purchase callbacks, the
                            // hasPurchased flag and pending-token removal; only the shared refresh
                            // and reporting steps below apply to them.
                            if (!validator.isSynchronize) {
                                consume(validator.purchaseReceipt)

                                // Both the live data and the direct handler receive the current
                                // plan, which is null when the store holds no current purchase.
                                Fenteno.mutableDataPurchase.postValue(store.currentPurchase?.plan)
                                PLYStoreManager.purchaseResultHandler?.invoke(store.currentPurchase?.plan)

                                PLYManager.storage.hasPurchased = true
                                // Moves the content id from the product key to the purchase token
                                // key; for product p and token t, the entry for p is dropped and t
                                // is saved with the id. Nothing changes when contentId is null.
                                validator.purchaseReceipt.contentId?.let {
                                    PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                                    PLYContentIdManager.saveForPurchaseToken(
                                        purchaseToken = validator.purchaseReceipt.purchaseToken,
                                        contentId = validator.purchaseReceipt.contentId
                                    )
                                }

                                // Reached only after consume returned; if it threw, the token
                                // stays pending and the catch block reports the error.
                                PLYManager.storage.removePendingToken(validator.purchaseReceipt.purchaseToken)
                            }
                            // Make sure we update the user subscriptions before anything else
                            scope.refreshEntitlementsFromReceipt(purchases)

                            // Runs after the entitlement refresh, so products are rebuilt from
                            // updated subscriptions.
                            PLYProductsManager.refreshProducts()

                            // Send the status to the listeners
                            PLYEventManager.newEvent(PLYEvent.ReceiptValidated(
                                planVendorId = store.currentPurchase?.plan?.vendorId,
                                offerVendorId = store.currentPurchase?.offer?.vendorId,
                                lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                            ))

                            // Records a conversion for the presentation that led to the purchase,
                            // only when that presentation has an internalId.
                            PLYSessionManager.lastPurchasedActionPresentation?.let { presentation ->
                                presentation.internalId?.let {
                                    PLYUserDataStorage.updateConvertedScreenEntity(
                                        presentationId = it,
                                        placementId = presentation.internalPlacementId,
                                        convertedTimestamp = getCurrentDate()
                                    )
                                }
                            }

                            // Only one receipt reports the result: for a restore of three receipts
                            // where the third is last, only the third sets RestorationComplete,
                            // and earlier ones just cancel.
                            if (validator.isSynchronize) {
                                PLYStoreManager.synchronizeResultHandler?.invoke(store.currentPurchase?.plan)
                            } else if (validator.isLast) {
                                val state = if (validator.isRestoration) State.RestorationComplete(store.currentPurchase?.plan, validator.isSilent) else State.PurchaseComplete(
                                    store.currentPurchase?.plan
                                )
                                store.updateState(state)
                            }

                            // Shared content id and presentation are cleared only when the run
                            // ends, so events for earlier receipts in the batch still carry them.
                            if(validator.isLast || validator.isSynchronize) {
                                PLYEvent.contentId = null
                                PLYSessionManager.clearLastPurchasedActionPresentation()
                            }

                            cancel()

                        } catch(throwable: Throwable) {
                            if (validator.isSynchronize) {
                                // A non-PLYError throwable becomes Unknown, carrying the
                                // Exception, or null when the throwable is not an Exception.
                                PLYStoreManager.synchronizeErrorHandler?.invoke(throwable as? PLYError ?: PLYError.Unknown(throwable as? Exception))
                            } else if (validator.isLast) {
                                store.updateState(
                                    State.ConsumedError(
                                        validator.purchaseReceipt.purchaseToken,
                                        throwable.message
                                    )
                                )
                            }

                            cancel()
                        }
                    }
                    PLYReceiptStatus.FAILED -> {
                        val error = PLYError.ValidationFailed()
                        // The server message replaces the default only when it is non-null.
                        error.message = receipt.errorMessage ?: error.message
                        // The failure event is emitted only for synchronize runs or the last
                        // receipt, not for earlier receipts of a batch.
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
                            PLYLogger.w("Receipt verification failed ${error.message}")
                            // PurchaseFailed is used without construction, so its error field is
                            // overwritten just before each state update.
                            store.updateState(State.PurchaseFailed.apply { this.error = error })
                            PLYSessionManager.clearLastPurchasedActionPresentation()
                        }
                        cancel()
                    }
                    PLYReceiptStatus.VERIFYING -> {
                        // Do nothing
                    }
                    // Consumes while transmitting; a failure sets ConsumedError whatever the
                    // flags, and the scope is not cancelled here.
                    PLYReceiptStatus.TRANSMITTING -> {
                        try {
                            consume(validator.purchaseReceipt)
                        } catch (throwable: Throwable) {
                            store.updateState(
                                State.ConsumedError(
                                    validator.purchaseReceipt.purchaseToken,
                                    throwable.message
                                )
                            )
                        }
                    }
                    PLYReceiptStatus.PENDING -> {
                        // Synchronize runs report the pending purchase to their error handler and
                        // return without touching content ids or state.
                        if (validator.isSynchronize) {
                            PLYStoreManager.synchronizeErrorHandler?.invoke(PLYError.PurchasePending)
                            cancel()
                            return
                        }
                        // For the last receipt, the content id is remapped to the token as in the
                        // completed path before the pending error is reported; non-last receipts
                        // only cancel.
                        if (validator.isLast) {
                            validator.purchaseReceipt.contentId?.let {
                                PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                                PLYContentIdManager.saveForPurchaseToken(
                                    purchaseToken = validator.purchaseReceipt.purchaseToken,
                                    contentId = validator.purchaseReceipt.contentId
                                )
                            }

                            val error = PLYError.PurchasePending
                            PLYEventManager.newEvent(
                                PLYEvent.ReceiptFailed(
                                    error = error,
                                    planVendorId = store.currentPurchase?.plan?.vendorId,
                                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                                )
                            )
                            PLYLogger.w("Receipt verification failed ${error.message}")
                            store.updateState(State.PurchaseFailed.apply { this.error = error })
                            PLYSessionManager.clearLastPurchasedActionPresentation()
                        }
                        cancel()
                    }
                    else -> {
                        // A missing or unrecognized status ends a synchronize run with
                        // AbsentReceipt and returns early.
                        if (validator.isSynchronize) {
                            PLYStoreManager.synchronizeErrorHandler?.invoke(PLYError.AbsentReceipt)
                            cancel()
                            return
                        }
                        // Unlike FAILED and PENDING, this event is emitted for every
                        // non-synchronize receipt, not just the last one.
                        PLYEventManager.newEvent(
                            PLYEvent.InAppPurchaseFailed(
                                error = PLYError.AbsentReceipt,
                                planVendorId = store.currentPurchase?.plan?.vendorId,
                                offerVendorId = store.currentPurchase?.offer?.vendorId,
                                lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                            )
                        )

                        PLYLogger.w("No receipt found")
                        // Only the last receipt sets PurchaseFailed and clears the presentation;
                        // earlier receipts only log, emit the event and cancel.
                        if (validator.isLast) {
                            store.updateState(State.PurchaseFailed.apply { this.error = PLYError.AbsentReceipt })
                            PLYSessionManager.clearLastPurchasedActionPresentation()
                        }
                        cancel()
                    }
                }
}
