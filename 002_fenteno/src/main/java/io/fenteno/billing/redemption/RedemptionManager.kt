package io.fenteno.billing.redemption

import android.app.Activity
import io.fenteno.R
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.isLive
import io.fenteno.common.plyString
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.adoptAnonymousUserIdIfUnset
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.views.redemption.RedemptionAlertPresenter
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import retrofit2.Response
import io.fenteno.common.fentenoScope

/**
 * Owns the whole web-redemption flow: the first-wins intake gate, the register call (`POST /redemptions`) with its
 * retries, the receipt poll, and the outcome alert.
 *
 * Pending redemption (when the SDK is not configured at intake):
 *   1. The request is stashed as `PendingRedemption(token, activityRef)` while the gate stays held; no network,
 *      no UI.
 *   2. Once configuration completes, `flushPendingRedemption()` starts the flow with the stashed activity.
 *   3. If configuration fails, [abandonPendingRedemption] clears the stash and settles a generic error.
 *
 * REGISTER / RETRY (`POST /redemptions`; backoff 500ms, 1s; max 3 attempts):
 *   success                     → receipt poll with `response.receipt.id`
 *   CANNOT_REGISTER_USER        → retry up to 3 attempts; exhausted → generic error
 *   EXPIRED_REDEMPTION_TOKEN    → expired outcome
 *   INVALID_REDEMPTION_TOKEN    → invalid outcome
 *   anything else               → generic error
 *
 * RECEIPT POLL:
 *   completed    → entitlements refreshed, success outcome
 *   failed, pending, absent, timeout → generic error
 */
internal class RedemptionManager(
    private val apiRepositoryProvider: () -> PLYApiRepository = { PLYManager.apiService },
    private val alertPresenter: RedemptionAlertPresenter = RedemptionAlertPresenter(),
    private val dialogController: RedemptionDialogController = DefaultRedemptionDialogController(),
    private val receiptPoller: RedemptionReceiptPoller = DefaultRedemptionReceiptPoller(),
    private val refreshEntitlements: suspend (CoroutineScope, PLYPurchaseResponse?) -> Unit =
        { scope, purchases -> scope.refreshEntitlementsFromReceipt(purchases) },
    private val saveWebRedemptionContext: suspend (JsonElement?) -> PLYPurchaseContext? =
        { raw -> WebRedemptionContextMapper().save(raw) },
    private val emitEvent: (RedemptionOutcome, String?) -> Unit =
        { outcome, token -> PLYEventManager.newEvent(outcome.toEvent(token)) },
    private val notifyListener: (PLYWebRedemptionResult) -> Unit =
        ::deliverRedemptionResultOnMain,
    private val appHandlesAlert: () -> Boolean = { Fenteno.appHandlesRedemptionAlert },
    private val isConfigured: () -> Boolean = { PLYManager.isConfigured },
    /** Dispatcher for the `POST /redemptions` call (production: [Dispatchers.IO]). */
    private val networkDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Single deadline for the whole flow (register + poll). */
    private val watchdogTimeoutMs: Long = WATCHDOG_TIMEOUT_MS,
) : PLYCoroutineScope {

    // With a SupervisorJob, the flow and watchdog children fail independently; cancelling the flow
    // leaves the watchdog running.
    override val job = SupervisorJob()

    // ---- gate state ---------------------------------------------------------------------------------------------

    private val lock = Any()

    /** True while a redemption flow owns the gate. */
    private val gateHeld = AtomicBoolean(false)

    /** Set once per flow by the first `settle` (or by `close`); later settles are ignored. */
    private val settled = AtomicBoolean(false)

    // Read from whichever thread logs through tag, hence volatile.
    @Volatile
    private var flowId: String? = null

    // Passed to the event emitter at settle; cleared when the gate is released or on close.
    @Volatile
    private var flowToken: String? = null

    /** A redemption request pending flush until the SDK configures; see [redeem]. */
    private var pending: PendingRedemption? = null

    /** An outcome whose alert awaits acknowledgement; see [PendingAlert]. */
    @Volatile
    private var pendingAlert: PendingAlert? = null

    /** The coroutine that runs the redemption flow; cancelled by the watchdog or by [close]. */
    @Volatile
    private var flowJob: Job? = null

    /** The watchdog coroutine; cancelled when the flow settles on its own. */
    @Volatile
    private var watchdogJob: Job? = null

    /** Most recently observed foreground activity; preferred over the intake activity for UI. */
    @Volatile
    private var foregroundActivityRef: WeakReference<Activity?>? = null

    /** Listeners run each time the gate is released after a settle; see [addOnSettledListener]. */
    private val onSettledListeners = CopyOnWriteArrayList<() -> Unit>()

    // A stashed request awaiting flushPendingRedemption or abandonPendingRedemption; guarded by
    // lock.
    private class PendingRedemption(
        val token: String,
        val activityRef: WeakReference<Activity?>,
    )

    // One outcome's alert. Instances are compared by identity to tell the current alert from
    // superseded ones.
    private class PendingAlert(val outcome: RedemptionOutcome) {
        /** The activity the alert is currently presented on; null until it has been presented. */
        @Volatile
        var host: WeakReference<Activity?>? = null
    }

    /** True while a flow holds the gate. */
    val isInProgress: Boolean get() = gateHeld.get()

    /** Adds a settle listener. Listeners are kept across flows. */
    fun addOnSettledListener(listener: () -> Unit) {
        // The copy-on-write list lets listeners be added while releaseGate is iterating; that pass
        // uses a snapshot.
        onSettledListeners += listener
    }

    /** Log prefix scoping a line to the active flow's correlation id (`[Redemption a1b2c3d4] ...`). */
    internal fun tag(message: String): String {
        val id = flowId
        // For example, with flowId "a1b2c3d4", tag("gate OFF.") gives "[Redemption a1b2c3d4] gate
        // OFF.".
        return if (id != null) "[Redemption $id] $message" else "[Redemption] $message"
    }

    // ---- redeem -------------------------------------------------------------------------------------------------

    /**
     * Entry point for one redemption request. First-wins gate: this request owns the whole flow; any further
     * request while one is live is ignored.
     *
     * When the SDK is not configured yet, the request is stashed instead of started, with the host [activity]
     * held until configuration completes (or fails). The gate stays held meanwhile.
     *
     * The optional anonymous id [auid] is adopted before anything else.
     */
    fun redeem(token: String, auid: String?, activity: Activity?) {
        // This runs before the gate check, so the id is adopted even when the request itself is
        // ignored as a duplicate.
        adoptAnonymousUserIdIfUnset(auid)

        // The gate stays held through the not-configured stash, so requests arriving before
        // configuration are also ignored.
        if (!gateHeld.compareAndSet(false, true)) {
            PLYLogger.internalLog(tag("another redemption is already in progress; ignoring this request (first-wins)."), null, LogLevel.WARN)
            return
        }
        // Re-arm the settle flag for this flow before its watchdog starts.
        settled.set(false)
        // This keeps the first 8 characters of a random UUID string, used only as a log
        // correlation id.
        flowId = UUID.randomUUID().toString().take(8)
        flowToken = token
        PLYLogger.internalLog(tag("intake accepted; gate ON."), null, LogLevel.INFO)

        if (!isConfigured()) {
            // Not configured yet: hold the token and the host activity until configuration completes or fails.
            synchronized(lock) {
                // The activity is held weakly, so it may be collected before the flush; the flow
                // then starts with a null intake activity.
                pending = PendingRedemption(token, WeakReference(activity))
            }
            PLYLogger.internalLog(tag("SDK not configured yet; redemption stashed as pending until configuration completes."))
            return
        }

        startFlow(token, activity)
    }

    /**
     * Configuration completed: consumes a pending redemption stashed by [redeem] and starts it. No-op without a
     * pending request.
     */
    fun flushPendingRedemption() {
        // Taking and clearing the stash under the lock means flush and abandon can never both act
        // on the same request; the second caller sees null and returns.
        val stashed = synchronized(lock) {
            pending.also { pending = null }
        } ?: return

        PLYLogger.internalLog(tag("configuration complete; flushing pending redemption."))
        startFlow(stashed.token, stashed.activityRef.get())
    }

    /**
     * Configuration failed with a pending redemption: clears the stash and settles a generic error outcome.
     * No-op without a pending request.
     */
    fun abandonPendingRedemption() {
        val stashed = synchronized(lock) {
            pending.also { pending = null }
        } ?: return

        PLYLogger.internalLog(tag("configuration failed; abandoning the pending redemption."), null, LogLevel.WARN)
        // No watchdog was armed for a stashed request, so this settle is what releases the gate
        // held since redeem.
        settle(RedemptionOutcome.GenericError(), stashed.activityRef.get())
    }

    // ---- dialog policy (foreground activity) --------------------------------------------------------------------

    /**
     * Called when an activity comes to the foreground.
     *
     *   - While a flow holds the gate or an outcome alert awaits acknowledgement, the activity is remembered as
     *     the target for UI.
     *   - An unacknowledged alert whose host is no longer live is re-presented on the foreground activity, which
     *     becomes its new host.
     *   - With no flow in progress, any stray progress dialog on the activity is dismissed.
     */
    internal fun onForegroundActivity(activity: Activity?) {
        // The foreground activity is recorded only while a flow or an unacknowledged alert may
        // need it for UI.
        if (activity != null && (gateHeld.get() || pendingAlert != null)) {
            foregroundActivityRef = WeakReference(activity)
        }

        val stranded = pendingAlert
        if (stranded != null) {
            val host = stranded.host?.get()
            // The host is null until the alert has been presented once, so an alert that could not
            // be shown at settle time is retried here.
            if (!host.isLive()) {
                val target = resolveTargetActivity(activity)
                if (alertPresenter.present(alertFor(stranded), target)) {
                    PLYLogger.internalLog(tag("unacknowledged outcome surfaced on a foreground activity: ${stranded.outcome.logLabel}."))
                    // The host is updated only when presentation succeeded; otherwise the alert
                    // stays stranded for the next foreground activity.
                    stranded.host = WeakReference(target)
                }
            }
        }

        // A progress dialog is dismissed only when no flow holds the gate, so a live flow keeps
        // its dialog.
        if (!isInProgress) {
            dialogController.dismiss(activity)
        }
    }

    private fun resolveTargetActivity(fallback: Activity?): Activity? {
        // The remembered foreground activity wins only while it is live; otherwise the caller's
        // activity is used.
        return foregroundActivityRef?.get()?.takeIf { it.isLive() } ?: fallback
    }

    /**
     * Tears the flow down on SDK shutdown: cancels the flow coroutine and its watchdog, drops any pending
     * redemption and pending outcome alert, and releases the gate without running the settle listeners.
     */
    fun close() {
        synchronized(lock) {
            // Marking the flow settled first means a cancelled flow coroutine or watchdog that
            // still reaches settle does nothing: no event, no listener call, no alert. The settle
            // listeners are not run on this path.
            settled.set(true) // the flow (if any) is abandoned: no result, no presentation
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob?.cancel()
            flowJob = null
            pending = null
            pendingAlert = null
        }
        gateHeld.set(false)
        PLYLogger.internalLog(tag("SDK closing; redemption flow torn down and gate released."))
        flowId = null
        flowToken = null
    }

    // ---- flow (register + poll) ---------------------------------------------------------------------------------

    private fun startFlow(token: String, intakeActivity: Activity?) {
        val activityRef = WeakReference(intakeActivity)
        PLYLogger.internalLog(tag("flow started; watchdog armed (${watchdogTimeoutMs}ms)."))

        flowJob = launch { runFlow(this, token, activityRef) }

        // Single global flow watchdog: one deadline bounds the WHOLE flow (register + poll). If it
        // fires while the flow still holds the gate, cancel the flow coroutine and force a generic error. No-op if
        // the flow already settled on its own.
        watchdogJob = launch {
            delay(watchdogTimeoutMs)
            // Both flags are checked because settle marks settled before it releases the gate. A
            // watchdog firing in that window must not force a second outcome.
            if (gateHeld.get() && !settled.get()) {
                PLYLogger.internalLog(tag("flow exceeded the ${watchdogTimeoutMs}ms watchdog; cancelling and forcing a generic error."), null, LogLevel.ERROR)
                // The flow is cancelled so register and poll work stops. The flow's finally then
                // reaches settle, but it is a no-op because the watchdog settles first on this
                // path.
                flowJob?.cancel()
                settle(RedemptionOutcome.GenericError(), activityRef.get())
            }
        }
    }

    private suspend fun runFlow(scope: CoroutineScope, token: String, activityRef: WeakReference<Activity?>) {
        // Any exception thrown by the flow reaches the finally and ends as a generic error unless
        // an outcome was already settled.
        try {
            showProgressDialog(activityRef.get())
            PLYLogger.internalLog(tag("sending POST /redemptions (attempt 1/$MAX_REGISTER_ATTEMPTS)."))
            // A transport failure (null) settles NetworkError at once. Only a CANNOT_REGISTER_USER
            // response goes through retryOrFail.
            val response = redeemCatching(token)
            if (response == null) {
                settle(RedemptionOutcome.NetworkError, activityRef.get())
            } else {
                handleResponse(scope, response, token, activityRef, attempt = 1)
            }
        } finally {
            // Every exit settles; a no-op when the flow already settled.
            settle(RedemptionOutcome.GenericError(), activityRef.get())
        }
    }

    private suspend fun handleResponse(
        scope: CoroutineScope,
        response: Response<PLYReceiptResponse>,
        token: String,
        activityRef: WeakReference<Activity?>,
        attempt: Int,
    ) {
        if (response.isSuccessful) {
            PLYLogger.internalLog(tag("received HTTP ${response.code()} (success); confirming redemption."))
            onRedemptionConfirmed(scope, response.body(), activityRef)
            return
        }

        // A missing or unparseable error body leaves error.code null, which falls through to the
        // generic-error branch.
        val error = PLYApiErrorResponse.parseErrorEnvelope(response.errorBody()?.string())
        PLYLogger.internalLog(tag("received HTTP ${response.code()} (error.code=${error.code ?: "none"})."))

        when (error.code) {
            "CANNOT_REGISTER_USER" -> retryOrFail(scope, token, activityRef, attempt, error)
            "EXPIRED_REDEMPTION_TOKEN" -> {
                PLYLogger.internalLog(tag("token expired; showing 'new link sent' outcome (hintPresent=${error.emailHint != null})."))
                settle(RedemptionOutcome.Expired(error), activityRef.get())
            }
            "INVALID_REDEMPTION_TOKEN" -> {
                PLYLogger.internalLog(tag("token invalid; showing 'no subscription retrieved' outcome."))
                settle(RedemptionOutcome.Invalid(error), activityRef.get())
            }
            else -> {
                PLYLogger.internalLog(tag("redemption failed (code=${error.code ?: "unknown"}, status=${response.code()}); showing generic error."), null, LogLevel.ERROR)
                settle(RedemptionOutcome.GenericError(error), activityRef.get())
            }
        }
    }

    private suspend fun onRedemptionConfirmed(
        scope: CoroutineScope,
        body: PLYReceiptResponse?,
        activityRef: WeakReference<Activity?>,
    ) {
        val receiptId = body?.receipt?.id
        if (receiptId == null) {
            PLYLogger.internalLog(tag("redemption succeeded without a receipt id; showing generic error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(), activityRef.get())
            return
        }

        // Failing to save the context is not fatal: the poll still runs, with a null purchase
        // context.
        val purchaseContext = try {
            saveWebRedemptionContext(body?.purchaseContext)
        } catch (e: CancellationException) {
            // Structured concurrency: never swallow the cooperative cancellation that the flow-job cancel
            // (watchdog) or `close()` rests on — rethrow so the coroutine unwinds.
            throw e
        } catch (e: Throwable) {
            PLYLogger.internalLog(tag("could not save the web redemption context; continuing with the receipt."), e, LogLevel.ERROR)
            null
        }
        PLYLogger.internalLog(tag("starting receipt poll (receiptId=$receiptId)."))
        // The replay flag is read from the raw JSON, so it does not depend on the save above
        // succeeding.
        receiptPoller.poll(receiptId, redemptionPollListener(activityRef, body?.purchases, RedemptionPurchaseContext.from(purchaseContext), rawReplayFlag(body?.purchaseContext)), scope)
    }

    private fun redemptionPollListener(
        activityRef: WeakReference<Activity?>,
        redeemedPurchases: PLYPurchaseResponse?,
        purchaseContext: RedemptionPurchaseContext?,
        replay: Boolean,
    ): ReceiptPollListener = object : ReceiptPollListener {
        override suspend fun onCompleted(
            scope: CoroutineScope,
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?,
        ) {
            PLYLogger.internalLog(tag("receipt completed; refreshing entitlements (purchases ${if (purchases != null) "present" else "absent, will refetch"})."))
            // Entitlements are refreshed before settling, so the result is reported only after the
            // refresh. If the refresh throws, runFlow's finally settles a generic error.
            refreshEntitlements(scope, purchases)
            PLYLogger.d(tag("entitlements refreshed."))
            // Purchases from the register response take precedence over those delivered by the
            // poll.
            val properties = RedemptionProperties.from(
                receipt,
                redeemedPurchases ?: purchases,
                purchaseContext,
            )
            // Only the first subscription entry is reported.
            val subscriptionData = (redeemedPurchases ?: purchases)?.toSubscriptionData()?.firstOrNull()
            settle(RedemptionOutcome.Success(properties, subscriptionData, replay), activityRef.get())
        }

        override suspend fun onFailed(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt validation failed; showing generic error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        override suspend fun onTransmitting(receipt: PLYReceipt) {
            // Does not settle; the flow stays open until another callback or the watchdog ends it.
            PLYLogger.internalLog(tag("receipt transmitting; continuing to poll."))
        }

        // A receipt still pending when the poller reports it ends the flow as an error rather than
        // waiting longer.
        override suspend fun onPending(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt still pending; treating as an error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        override suspend fun onAbsent(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt absent; showing generic error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        override suspend fun onTimeout() {
            PLYLogger.internalLog(tag("receipt validation timed out; showing generic error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }
    }

    /** Retries the register call with exponential backoff until [MAX_REGISTER_ATTEMPTS] is reached. */
    private suspend fun retryOrFail(
        scope: CoroutineScope,
        token: String,
        activityRef: WeakReference<Activity?>,
        attempt: Int,
        error: PLYErrorEnvelope,
    ) {
        // Here attempt counts the POSTs already made, starting at 1 for the first call in runFlow.
        if (attempt >= MAX_REGISTER_ATTEMPTS) {
            PLYLogger.internalLog(tag("user registration still failing after $attempt attempts; showing generic error."), null, LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(error), activityRef.get())
            return
        }
        // Doubles the 500ms base per attempt: attempt 1 waits 500ms and attempt 2 waits 1000ms.
        // Attempt 3 never gets here because the guard above settles first, so at most three POSTs
        // are made.
        val backoffMs = REGISTER_RETRY_BASE_DELAY_MS shl (attempt - 1)
        PLYLogger.internalLog(tag("CANNOT_REGISTER_USER; retrying (attempt ${attempt + 1}/$MAX_REGISTER_ATTEMPTS) after ${backoffMs}ms backoff."))
        delay(backoffMs)
        val retried = redeemCatching(token)
        // A transport failure during a retry also settles NetworkError and ends the retries.
        if (retried == null) {
            settle(RedemptionOutcome.NetworkError, activityRef.get())
        } else {
            handleResponse(scope, retried, token, activityRef, attempt = attempt + 1)
        }
    }

    /**
     * `POST /redemptions` on [networkDispatcher]. Transport failures map to null (a retriable network error)
     * instead of crashing the flow; cancellation propagates.
     */
    private suspend fun redeemCatching(token: String): Response<PLYReceiptResponse>? =
        try {
            // The provider is invoked per call, so each attempt uses the repository current at
            // that moment.
            withContext(networkDispatcher) { apiRepositoryProvider().redeem(token) }
        } catch (e: CancellationException) {
            // Structured concurrency: cancellation is cooperative and must propagate, never be swallowed into
            // "transport failed" — else the flow continues after a cancel.
            throw e
        } catch (e: Throwable) {
            PLYLogger.internalLog(tag("POST /redemptions could not reach the server; mapping to a retriable network error."), null, LogLevel.WARN)
            null
        }

    // ---- replay flag + dialog frontend -----------------------------------------------------------------------

    /** Reads the `replay` boolean from the raw purchase context; false when absent or not a boolean. */
    private fun rawReplayFlag(rawContext: JsonElement?): Boolean {
        // A non-object context, a missing key or a non-primitive value all give false.
        val primitive = (rawContext as? JsonObject)?.get("replay") as? JsonPrimitive
        return primitive?.booleanOrNull == true
    }

    private fun showProgressDialog(activity: Activity?) {
        val context = PLYManager.getSafeContext()
        val title = context?.plyString(R.string.ply_redemption_loading_title).orEmpty()
        val message = context?.plyString(R.string.ply_redemption_loading_body).orEmpty()
        dialogController.show(activity, title, message)
    }

    // ---- settle + alert frontend ---------------------------------------------------------------------------------

    /**
     * Terminal transition — only the first call per flow wins. Emits the event once, dismisses the progress
     * dialog, then either reports the result right away (when the app handles the alert) or presents the outcome
     * alert and reports the result once it is acknowledged. An outcome whose alert was still unacknowledged is
     * reported without one. Releases the gate in every case.
     */
    private fun settle(outcome: RedemptionOutcome, activityRef: Activity?) {
        // This compare-and-set is what makes every later settle a no-op, including the one in
        // runFlow's finally, the watchdog's, and any still-running poll callback. The flag is
        // re-armed only by redeem.
        if (!settled.compareAndSet(false, true)) return

        try {
            // A failing event emitter is logged and does not stop the outcome from being reported
            // or the gate from being released.
            emitEvent(outcome, flowToken)
        } catch (e: CancellationException) {
            throw e // structured concurrency: never swallow cooperative cancellation
        } catch (t: Throwable) {
            PLYLogger.internalLog(tag("could not emit the event for ${outcome.logLabel}."), t, LogLevel.ERROR)
        }

        val targetActivity = resolveTargetActivity(activityRef)
        dialogController.dismiss(targetActivity)

        // When the app handles the alert, no PendingAlert is kept, so nothing is re-presented
        // later.
        if (appHandlesAlert()) {
            // The app shows its own alert: report the result right away.
            notifyOutcome(outcome)
            logSettled(outcome, "skipped (handled by the app)")
            releaseGate()
            return
        }

        val alert = PendingAlert(outcome)
        synchronized(lock) {
            // A previous outcome still awaiting acknowledgement is reported now, without its
            // alert. Its later acknowledgement is then dropped by the identity check in
            // acknowledge, so each outcome reaches the listener once.
            pendingAlert?.let { superseded ->
                PLYLogger.internalLog(tag("outcome ${superseded.outcome.logLabel} superseded before its alert was acknowledged; reporting it without one."))
                notifyOutcome(superseded.outcome)
            }
            pendingAlert = alert
        }

        val presented = alertPresenter.present(alertFor(alert), targetActivity)
        // The host is set only on successful presentation; onForegroundActivity retries when it is
        // unset or no longer live.
        if (presented) alert.host = WeakReference(targetActivity)
        logSettled(outcome, if (presented) "shown" else "retained for the next foreground activity")
        // The gate is released even when the alert is not shown, so a pending alert can outlive
        // its flow.
        releaseGate()
    }

    // Success is logged at info level, every other outcome at error level.
    private fun logSettled(outcome: RedemptionOutcome, alertState: String) {
        val message = tag("settled: ${outcome.logLabel}; outcome alert $alertState.")
        if (outcome is RedemptionOutcome.Success) PLYLogger.i(message) else PLYLogger.e(message)
    }

    private fun alertFor(alert: PendingAlert): PLYAlertMessage =
        alert.outcome.toAlert(onDismiss = { acknowledge(alert) })

    /** Called when an outcome alert is acknowledged. Ignores stale acknowledgements from superseded alerts. */
    private fun acknowledge(alert: PendingAlert) {
        val acknowledged = synchronized(lock) {
            // Identity, not equality: only the alert object currently pending may clear it and
            // report.
            if (pendingAlert !== alert) {
                false
            } else {
                pendingAlert = null
                true
            }
        }
        if (!acknowledged) {
            // A superseded outcome was already reported by settle()
            PLYLogger.internalLog(tag("a stale outcome alert was acknowledged; dropping ${alert.outcome.logLabel}."))
            return
        }
        notifyOutcome(alert.outcome)
    }

    // A throwing listener is logged so that settle and acknowledge still complete.
    private fun notifyOutcome(outcome: RedemptionOutcome) {
        try {
            notifyListener(outcome.toResult())
        } catch (e: CancellationException) {
            throw e // structured concurrency: never swallow cooperative cancellation
        } catch (t: Throwable) {
            PLYLogger.internalLog(tag("could not notify the redemption listener for ${outcome.logLabel}."), t, LogLevel.ERROR)
        }
    }

    private fun releaseGate() {
        synchronized(lock) {
            // Release the gate — a new link begins a fresh flow from scratch
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob = null
            pending = null
        }
        // The gate is released before the listeners run, so a listener may call redeem and win the
        // gate for a new flow.
        gateHeld.set(false)

        // Run the settle listeners; a failing listener does not stop the others.
        val listeners = onSettledListeners
        PLYLogger.internalLog(tag("gate OFF; draining ${listeners.size} settle listener(s)."))
        listeners.forEach { listener ->
            try {
                listener()
            } catch (t: Throwable) {
                PLYLogger.internalLog(tag("settle listener failed."), t, LogLevel.ERROR)
            }
        }

        flowId = null
        flowToken = null
    }

    // ---------------------------------------------------------------------------------------------------------------

    companion object {
        private const val MAX_REGISTER_ATTEMPTS = 3
        private const val REGISTER_RETRY_BASE_DELAY_MS = 500L
        private const val WATCHDOG_TIMEOUT_MS = 90_000L
    }
}

/**
 * Delivers a [result] through the Fenteno scope to the registered [Fenteno.webRedemptionListener].
 *
 * Capture-and-recheck at delivery: if the listener was replaced or removed after the redeem resolved,
 * it is not invoked — the outcome is dropped with a log, never delivered to a listener it did not target.
 */
internal fun deliverRedemptionResultOnMain(result: PLYWebRedemptionResult) {
    // Read once here; with no listener set, the result is dropped without any log.
    val listener = Fenteno.webRedemptionListener ?: return
    fentenoScope.launch {
        // Reference comparison, so an equal but distinct listener instance still counts as a
        // replacement.
        if (Fenteno.webRedemptionListener !== listener) {
            PLYLogger.internalLog("[Redemption] the listener changed before delivery; dropping the outcome.")
            return@launch
        }
        try {
            listener.onRedemptionCompleted(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.internalLog("[Redemption] the redemption listener threw.", e, level = LogLevel.ERROR)
        }
    }
}
