/*
 * Runs a web checkout purchase from receipt creation to validation. getClientReferenceId asks the
 * API to create a receipt for the provider and returns its id. It also prepares a lazy polling
 * coroutine, which only runs once startPolling is called, so getClientReferenceId must come first.
 * The coroutine drives ReceiptPollEngine, whose listener callbacks set PLYStoreManager state,
 * record events and refresh entitlements. While the app is in the background,
 * awaitForegroundIfNeeded parks the poll in pollingContinuation and registers this object as a
 * process lifecycle observer, and onStart resumes it. cancelProcess tears down the job, the
 * continuation and the observer together.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.DateUtils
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
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Response

/**
 * The SupervisorJob keeps a failed child coroutine from cancelling this job or its other children.
 */
class WebCheckoutManager internal constructor(private val apiService: PLYApiRepository) : PLYCoroutineScope, DefaultLifecycleObserver {

    override val job: CompletableJob = SupervisorJob()
    /**
     * Holds at most one prepared polling coroutine. prepareReceiptPolling replaces it and
     * cancelProcess clears it, so startPolling does nothing when it is null.
     */
    private var pollingJob: Job? = null

    // Handler for posting lifecycle operations to the main thread
    internal val mainHandler = Handler(Looper.getMainLooper())

    // Storage for the polling coroutine's continuation
    internal var pollingContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)


    /**
     * Returns the created receipt's id, or null when the URL is blank or no receipt came back. A
     * blank URL such as "" sets PurchaseFailed with an Unknown error and returns null before any
     * network call. An HTTP error throws only for supported providers. A receipt that is already
     * COMPLETED sets PurchaseComplete and then throws.
     */
    suspend fun getClientReferenceId(provider: PLYWebCheckoutProvider, url: String?): String? {
        if(url == null || url.isBlank()) {
            PLYStoreManager.updateState(
                State.PurchaseFailed.apply {
                    error = PLYError.Unknown().apply {
                        message = "Web URL is null or blank"
                    }
                }
            )
            return null
        }

        var receipt: PLYReceipt? = null

        val response = sendReceipt(provider)
        if (response.isSuccessful) {
            receipt = response.body()?.receipt
        } else {
            PLYLogger.d("Network Error $response")

            // The error body is read once here and parsed into the Network error's message; a null
            // read leaves the parsed message null.
            val strError = getErrorMessage(response)

            val error = PLYError.Network(
                statusCode = response.code(),
                message = PLYApiErrorResponse.parseError(strError)?.format()
            )
            PLYLogger.w("Send receipt error $error")

            // Only fail for supported providers
            if (provider.isSupported()) {
                // The failure state and WebCheckoutError event are recorded before throwing. For
                // unsupported providers the method falls through with a null receipt, so it
                // returns null and prepares no polling.
                webCheckoutFailed(provider, url)
                throw error
            }
        }

        // The state reports success even though the caller gets an exception, so callers must not
        // treat this throw as a failed purchase.
        if (receipt?.validationStatus == PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(State.PurchaseComplete())
            throw IllegalStateException("Web checkout receipt ${receipt.id} is already completed with (status=${receipt.validationStatus})")
        }

        val clientReferenceId = receipt?.id

        // Prepare polling; it is started by startPolling()
        if (receipt != null && provider.isSupported()) {
            prepareReceiptPolling(receipt, provider, url)
        }

        return clientReferenceId
    }

    /**
     * Starting an already started or cancelled job has no effect, so repeated calls never run two
     * polls.
     */
    fun startPolling() {
        pollingJob?.start()
    }

    private fun prepareReceiptPolling(receipt: PLYReceipt, provider: PLYWebCheckoutProvider, url: String?) {
        // Cancelling the previous job keeps a second getClientReferenceId call from leaving two
        // engines polling different receipts.
        pollingJob?.cancel()

        // LAZY start means nothing in this block, including the ReceiptCreated event, runs until
        // startPolling.
        pollingJob = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            PLYEventManager.newEvent(
                PLYEvent.ReceiptCreated(
                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            val frequency = PLYManager.configuration.webCheckoutReceiptStatusPollingFrequency
            val timeout = PLYManager.configuration.webCheckoutReceiptValidationTimeout

            val listener = webCheckoutPollListener(provider, url)

            val pollEngine = ReceiptPollEngine(
                frequencySeconds = frequency,
                timeoutRetries = timeout,
                checkReceipt = {
                    PLYManager.network {
                        // The closure captures this receipt's id and provider value, so every poll
                        // checks the same receipt.
                        PLYManager.apiService.checkReceipt(receipt.id, provider.value)
                    }
                },
                listener = listener,
                awaitForeground = { awaitForegroundIfNeeded() }
            )

            // The engine gets the polling coroutine's own scope, which is also passed to the
            // listener's onCompleted.
            pollEngine.poll(this)
        }
    }

    /**
     * Every callback except onTransmitting and onTimeout ends with cancelProcess, which stops
     * polling and removes the lifecycle observer.
     */
    private fun webCheckoutPollListener(provider: PLYWebCheckoutProvider, url: String?) = object : ReceiptPollListener {
        override suspend fun onCompleted(
            scope: CoroutineScope,
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?
        ) {
            // Any throw on the success path, including from the entitlement refresh, turns into a
            // failed state plus teardown.
            try {
                Fenteno.mutableDataPurchase.postValue(null)
                // Purchase success
                PLYStoreManager.purchaseResultHandler?.invoke(null)

                PLYManager.storage.hasPurchased = true
                scope.refreshEntitlementsFromReceipt(purchases)

                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                    )
                )

                PLYSessionManager.lastPurchasedActionPresentation?.let { pres ->
                    pres.internalId?.let {
                        PLYUserDataStorage.updateConvertedScreenEntity(
                            it,
                            pres.internalPlacementId,
                            DateUtils.getCurrentDate()
                        )
                    }
                }

                // PurchaseComplete is set only after entitlements, the event and the
                // converted-screen record are done. The presentation and contentId are then
                // cleared so the next purchase does not reuse them.
                PLYStoreManager.updateState(State.PurchaseComplete())
                PLYEvent.contentId = null
                PLYSessionManager.clearLastPurchasedActionPresentation()

                cancelProcess()
            } catch (e: Throwable) {
                webCheckoutFailed(provider, url)
                cancelProcess()
            }
        }

        override suspend fun onFailed(receipt: PLYReceipt) {
            // Uses the server's error message when the receipt has one, otherwise the default
            // ValidationFailed message.
            val error = PLYError.ValidationFailed()
            receipt.errorMessage?.let { message ->
                error.message = message
            }
            PLYSessionManager.clearLastPurchasedActionPresentation()
            PLYEventManager.newEvent(
                PLYEvent.ReceiptFailed(
                    error = error,
                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )

            PLYLogger.w("Receipt verification failed ${error.message}")
            webCheckoutFailed(provider, url)
            cancelProcess()
        }

        // Only the state changes here; polling continues.
        override suspend fun onTransmitting(receipt: PLYReceipt) {
            PLYStoreManager.updateState(State.WebCheckoutTransmitting)
        }

        // A pending receipt counts as a failure and stops polling.
        override suspend fun onPending(receipt: PLYReceipt) {
            webCheckoutFailed(provider, url)
            cancelProcess()
        }

        override suspend fun onAbsent(receipt: PLYReceipt) {
            PLYSessionManager.clearLastPurchasedActionPresentation()
            PLYLogger.w("No receipt found")

            webCheckoutFailed(provider, url)
            cancelProcess()
        }

        // Records ReceiptFailed, then PurchaseFailed with ReceiptValidationTimeOut, then a
        // WebCheckoutTimedOut event; it does not call cancelProcess.
        override suspend fun onTimeout() {
            PLYLogger.w("Receipt validation timeout")
            PLYEventManager.newEvent(
                PLYEvent.ReceiptFailed(
                    error = PLYError.ReceiptValidationTimeOut,
                    lastPurchasedActionPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                error = PLYError.ReceiptValidationTimeOut
            })
            PLYEventManager.newEvent(
                PLYEvent.WebCheckoutTimedOut(
                    store = provider.name,
                    webUrl = url,
                    errorMessage = "Receipt validation timeout"
                )
            )
        }
    }

    /**
     * Builds the body from the last purchased presentation; with none, every field is null except
     * contentId, which falls back to PLYEvent.contentId.
     */
    private suspend fun sendReceipt(webCheckoutProvider: PLYWebCheckoutProvider): Response<PLYReceiptResponse> {
        val pres = PLYSessionManager.lastPurchasedActionPresentation
        val body = PLYWebCheckoutReceiptBody(
            pres?.internalAbTestId,
            pres?.internalAbTestVariantId,
            pres?.internalId,
            pres?.internalPlacementId,
            pres?.internalCampaignId,
            pres?.flow?.id,
            pres?.flow?.stepId,
            pres?.contentId ?: PLYEvent.contentId,
            pres?.internalAudienceId
        )

        return PLYManager.network {
            apiService.verifyWebCheckout(webCheckoutProvider.value, body)
        }
    }

    /**
     * Safe to call repeatedly, since getAndSet(null) cancels a parked continuation at most once.
     * Cancelling it releases a waiting awaitForegroundIfNeeded with cancellation. The observer is
     * removed via the main handler because lifecycle observers must be changed on the main thread.
     */
    fun cancelProcess() {
        pollingJob?.cancel()
        pollingJob = null

        // Also cancel any pending polling continuation
        pollingContinuation.getAndSet(null)?.cancel()

        mainHandler.post {
            val processLifecycleOwner = ProcessLifecycleOwner.get()
            processLifecycleOwner.lifecycle.removeObserver(this)
        }
    }

    /**
     * An IOException while reading the body is logged and yields null rather than failing the
     * request handling.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>): String? {
        return try {
            withContext(Dispatchers.Default) {
                response.errorBody()?.string()
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }

    /**
     * Whatever the cause, records PurchaseFailed with ValidationFailed and a WebCheckoutError
     * event carrying the AbsentReceipt message.
     */
    internal fun webCheckoutFailed(provider: PLYWebCheckoutProvider, url: String?) {
        PLYStoreManager.updateState(
            State.PurchaseFailed.apply {
                error = PLYError.ValidationFailed()
            }
        )
        PLYEventManager.newEvent(
            PLYEvent.WebCheckoutError(
                store = provider.name,
                webUrl = url,
                errorMessage = PLYError.AbsentReceipt.message
            )
        )
    }

    private fun isAppInForeground(): Boolean {
        return PLYSessionManager.isApplicationVisible()
    }

    /**
     * getAndSet(null) lets only one onStart resume the continuation, and isActive skips one
     * already cancelled. The observer itself stays registered until cancelProcess.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // App returned to foreground, wake any waiting polling coroutine
        pollingContinuation.getAndSet(null)?.let { continuation ->
            if (continuation.isActive) {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Returns at once when visible. Otherwise the continuation is stored before the observer is
     * posted, so onStart always finds it. If the app comes to the foreground before registration,
     * addObserver brings the observer up to the current lifecycle state and delivers onStart
     * anyway.
     */
    internal suspend fun awaitForegroundIfNeeded() {
        if (isAppInForeground()) return

        // Wait until we get the onStart callback or timeout elapses
        try {
            // If the app stays hidden for 20 minutes, the timeout calls cancelProcess, which
            // cancels pollingJob, the coroutine running this wait.
            withTimeout(20.minutes) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    pollingContinuation.set(continuation)
                    mainHandler.post {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(this@WebCheckoutManager)
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Timeout waiting for foreground, cancel polling
            cancelProcess()
        }
    }

    /**
     * These overrides only call the defaults; onStart is the only lifecycle callback with
     * behaviour.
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
