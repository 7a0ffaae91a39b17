/*
 * Runs the post-checkout side of a web purchase: it registers a receipt with the backend, then
 * polls that receipt's status until it settles, times out or is cancelled. getClientReferenceId
 * sends the receipt and, for supported providers, prepares a lazy polling coroutine that only runs
 * once startPolling is called. Each poll result goes through verifyReceiptStatus on the main
 * thread, which updates store state, emits events, and ends the process through cancelProcess.
 * While the app is backgrounded, polling pauses on a continuation kept in pollingContinuation,
 * which onStart resumes and cancelProcess cancels.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.getCurrentDate

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import retrofit2.Response

internal class WebCheckoutManager(private val apiService: PLYApiRepository) :
    PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * Backs this PLYCoroutineScope; as a SupervisorJob, a failing child does not cancel the scope
     * or its other children.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Holds at most one polling coroutine; it is replaced in prepareReceiptPolling and nulled in
     * cancelProcess.
     */
    private var pollingJob: Job? = null
    /**
     * Used to post lifecycle-observer removal to the main thread, since androidx Lifecycle
     * observer changes must happen there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Touched by the polling coroutine, onStart and cancelProcess, so waiters are taken with
     * getAndSet(null): only one caller can obtain a given continuation.
     */
    private val pollingContinuation =
        AtomicReference<CancellableContinuation<Unit>?>(null)

    /**
     * Returns the receipt id to use as the checkout's client reference, or null when the URL is
     * blank or an unsupported provider's request fails. For a supported provider, an HTTP error is
     * reported and then thrown as the PLYError.Network.
     */
    suspend fun getClientReferenceId(provider: PLYWebCheckoutProvider, url: String?): String? {
        if (url.isNullOrBlank()) {
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                error = PLYError.Unknown().apply {
                    message = "Web URL is null or blank"
                }
            })
            return null
        }

        val receipt = sendReceipt(provider).run {
            if (isSuccessful) {
                body()?.receipt
            } else {
                PLYLogger.d("Network Error $this")
                // 4xx or 5xx error
                PLYError.Network(
                    code(),
                    PLYApiErrorResponse.parseError(getErrorMessage(this))?.format()
                ).run {
                    PLYLogger.w("Send receipt error $this")
                    if(provider.isSupported()) {
                        webCheckoutFailed(provider, url)
                        throw this
                    }
                    null
                }
            }
        }

        // A receipt that is already COMPLETED counts as a finished purchase; the throw means the
        // caller gets no id and no polling is set up.
        if (receipt?.validationStatus == PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(State.PurchaseComplete())
            throw IllegalStateException("Web checkout receipt ${receipt.id} is already completed with (status=${receipt.validationStatus})")
        }

        val clientReferenceId = receipt?.id

        // Polling is only prepared here, in LAZY mode; it does not run until startPolling.
        if (receipt != null && provider.isSupported()) {
            prepareReceiptPolling(receipt, provider, url)
        }

        return clientReferenceId
    }

    /**
     * Has no effect if no job was prepared or the job was cancelled; calling it again on a running
     * job does nothing.
     */
    fun startPolling() {
        pollingJob?.start()
    }

    private fun prepareReceiptPolling(receipt: PLYReceipt, provider: PLYWebCheckoutProvider, url: String) {

        // Drops any earlier polling job so only the latest receipt is polled.
        pollingJob?.cancel()

        // Send event receipt created
        pollingJob = launch(Dispatchers.IO, CoroutineStart.LAZY) {

            PLYEventManager.newEvent(
                PLYEvent.ReceiptCreated(
                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )

            // The validation timeout is used as a count of polls, not as seconds. With frequency 5
            // and timeout 12, there are up to 12 checks, one every 5 s, about 60 s in total.
            var frequency = PLYManager.storage.configuration.webCheckoutReceiptStatusPollingFrequency
            var maxRetry = PLYManager.storage.configuration.webCheckoutReceiptValidationTimeout
            while (isActive && maxRetry > 0) {
                delay(TimeUnit.SECONDS.toMillis(frequency.toLong()))
                // The count is decremented before the check, so maxRetry reaches 0 only after the
                // last allowed poll. An early exit through cancellation leaves it above 0, which
                // skips the timeout branch.
                maxRetry--

                // Suspend polling while backgrounded, with 20m safety timeout.
                awaitForegroundIfNeeded()

                // A response without a body or receipt is skipped, but that poll still used up a
                // retry.
                PLYManager.network { PLYManager.apiService.checkReceipt(receipt.id, provider.value) }
                    .also { response ->
                        withContext(Dispatchers.Main){
                            response.body()?.let { body ->
                                body.receipt?.let { verifyReceiptStatus(it, body.purchases, provider, url) }
                            }
                        }
                    }
            }

            // polling has timed out
            if (maxRetry == 0L) {
                // On timeout, the result handler, state and event all get AbsentReceipt, and the
                // presentation is cleared after those steps.
                withContext(Dispatchers.Main){
                    PLYError.AbsentReceipt.let { error ->
                        PLYStoreManager.purchaseResultHandler?.invoke(error)
                        PLYSessionManager.clearLastPurchasedActionPresentation()
                        PLYStoreManager.updateState(State.PurchaseFailed.apply {
                            this.error = error
                        })
                        PLYEventManager.newEvent(
                            PLYEvent.WebCheckoutError(
                                provider.name,
                                url,
                                error.message
                            )
                        )
                        PLYLogger.w("Receipt verification didn't succeed in kotlin: ${error.message}")
                    }
                }

                // Inside launch this cancels the polling coroutine's own scope, not the manager's
                // job.
                cancel()
            }
        }
    }

    /**
     * Every body field is null when there is no last presentation, except contentId, which falls
     * back to PLYEvent.contentId.
     */
    private suspend fun sendReceipt(webCheckoutProvider: PLYWebCheckoutProvider) =
        PLYSessionManager.lastPurchasedActionPresentation.run {

            val body = PLYWebCheckoutReceiptBody(
                abTestId = this?.internalAbTestId,
                abTestVariantId = this?.internalAbTestVariantId,
                presentationId = this?.internalId,
                placementId = this?.internalPlacementId,
                campaignId = this?.internalCampaignId,
                flowId = this?.flow?.id,
                flowStepId = this?.flow?.stepId,
                contentId = this?.contentId ?:
                PLYEvent.contentId,
                audienceId = this?.internalAudienceId
            )
            PLYManager.network {
                apiService.verifyWebCheckout(
                    webCheckoutProvider.value, body
                )
            }
        }

    /**
     * Runs on Main. VERIFYING and TRANSMITTING leave polling running; COMPLETED, FAILED, PENDING
     * and any other status end the process through cancelProcess.
     */
    private suspend fun verifyReceiptStatus(receipt: PLYReceipt,
                                            purchases: PLYPurchaseResponse?,
                                            provider: PLYWebCheckoutProvider,
                                            url: String) = withContext(Dispatchers.Main) {
        when (receipt.validationStatus) {
            PLYReceiptStatus.COMPLETED -> {
                try {
                    Fenteno.mutableDataPurchase.postValue(null)
                    PLYStoreManager.purchaseResultHandler?.invoke(null)
                    PLYManager.storage.hasPurchased = true
                    PLYSessionManager.clearStorage()
                    // Purchases count as empty when the response has none, or when all three lists
                    // are empty; otherwise they replace the stored active and expired
                    // subscriptions.
                    if(purchases == null || (purchases.subscriptions.isEmpty() && purchases.nonConsumables.isEmpty() && purchases.expiredSubscriptions.isEmpty())) {
                        launch { handleEmptyPurchases() }
                    } else {
                        val activeSubscriptionsData = purchases.toSubscriptionData()
                        val expiredSubscriptionsData = purchases.toExpiredSubscriptionData()
                        PLYUserSubscriptionsStorage.activeSubscriptions = activeSubscriptionsData
                        PLYUserSubscriptionsStorage.expiredSubscriptions = expiredSubscriptionsData
                    }

                    // This event reads lastPurchasedActionPresentation, so it must come before
                    // that value is cleared further down.
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptValidated(
                            lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )

                    // A converted screen is recorded only when the presentation has an internalId.
                    PLYSessionManager.lastPurchasedActionPresentation?.run {
                        this.internalId?.let {
                            PLYUserDataStorage.updateConvertedScreenEntity(
                                screenId = it,
                                placementId = this.internalPlacementId,
                                date = getCurrentDate()
                            )
                        }
                    }

                    PLYStoreManager.updateState(State.PurchaseComplete())
                    PLYEvent.contentId = null
                    PLYSessionManager.clearLastPurchasedActionPresentation()
                    cancelProcess()
                } catch (throwable: Throwable) {
                    webCheckoutFailed(provider, url)
                    cancelProcess()
                }
            }

            PLYReceiptStatus.FAILED -> {
                PLYError.ValidationFailed().let { error ->
                    error.message = receipt.errorMessage ?: error.message
                    // As in the COMPLETED branch, the event is created before the presentation is
                    // cleared so it can still carry it.
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptFailed(
                            plyError = error,
                            lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )
                    PLYSessionManager.clearLastPurchasedActionPresentation()
                    PLYLogger.w("Receipt verification failed ${error.message}")
                    webCheckoutFailed(provider, url)
                    cancelProcess()
                }
            }

            PLYReceiptStatus.VERIFYING -> {
                // do nothing and keep polling
            }

            // Only the state changes; the loop keeps polling.
            PLYReceiptStatus.TRANSMITTING -> {
                PLYStoreManager.updateState(State.WebCheckoutTransmitting)
            }

            PLYReceiptStatus.PENDING -> {
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            else -> {
                PLYSessionManager.clearLastPurchasedActionPresentation()
                PLYLogger.w("No receipt found")
                webCheckoutFailed(provider, url)
                cancelProcess()
            }
        }
    }

    /**
     * Stops polling, cancels a pending foreground wait, and detaches from the process lifecycle;
     * it can be called from inside the polling coroutine itself.
     */
    fun cancelProcess() {
        pollingJob?.cancel()
        pollingJob = null

        // wake and remove the foreground waiter so it cannot leak after teardown
        val waiter = pollingContinuation.getAndSet(null)
        waiter?.cancel()

        mainHandler.post {
            ProcessLifecycleOwner.get()
                .lifecycle
                .removeObserver(this)
        }
    }

    /**
     * Parses the error body on Dispatchers.Default; an IOException yields null, so the network
     * error is built from parseError(null).
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>): String? {
        return try {
            withContext(Dispatchers.Default) {
                parseErrorBody(response)
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }

    /**
     * State.PurchaseFailed is mutated in place with apply, so its error holds whichever value was
     * assigned last. The event always carries the AbsentReceipt message, whatever the cause.
     */
    private fun webCheckoutFailed(provider: PLYWebCheckoutProvider, url: String) {
        PLYStoreManager.updateState(State.PurchaseFailed.apply {
            error = PLYError.ValidationFailed()
        })

        PLYEventManager.newEvent(
            PLYEvent.WebCheckoutError(
                provider.name, url,
                PLYError.AbsentReceipt.message
            )
        )
    }

    private fun isAppInForeground(): Boolean = PLYSessionManager.isApplicationVisible

    /**
     * The isActive check avoids resuming a continuation that was already cancelled or completed.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Atomic take-and-clear first, then resume exactly once if active.
        pollingContinuation.getAndSet(null)?.let { continuation ->
            if (continuation.isActive) continuation.resume(Unit)
        }
    }

    /**
     * Returns at once when the app is visible. If the app stays hidden, for example for 25
     * minutes, the wait ends at 20 minutes and cancelProcess stops polling.
     */
    private suspend fun awaitForegroundIfNeeded() {
        if (isAppInForeground()) return
        try {
            withTimeout(20.minutes) { runForegroundWait(pollingContinuation) }
        } catch (_: TimeoutCancellationException) {
            // 20m exceeded without foreground return: terminate polling.
            cancelProcess()
        }
    }

    /**
     * Only onStart has behaviour; the other lifecycle callbacks just defer to the interface
     * defaults.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
