/*
 * Acts as the view model behind one presentation screen, turning controller callbacks and purchase
 * state changes into PresentationViewState values emitted on a shared flow for the screen to
 * collect. On creation it registers itself as a PLYPresentationViewController listener and starts
 * collecting Fenteno.purchaseState, but only the instance the controller reports as current reacts
 * to those states. User actions arrive as ExecutableAction objects and are held one at a time as
 * the pending action. That action completes or fails directly, or through callbacks attached to
 * the alert messages this class emits. All coroutines share one SupervisorJob on the main
 * dispatcher, and destroy unregisters the listener, clears state and cancels that job.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.ExecutableAction
import io.fenteno.common.activity
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class PLYPresentationViewModel(
    private val context: Context
): CoroutineScope,
    PLYPresentationViewController.Listener {

    /**
     * Supervisor job, so one failing child coroutine does not cancel its siblings or the scope;
     * destroy cancels it as a whole.
     */
    private val job = SupervisorJob()
    /**
     * Plain launch calls in this class therefore run on Main, and uncaught exceptions go to
     * coroutinesExceptionHandler.
     */
    override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job + coroutinesExceptionHandler


    /**
     * No replay and a one-slot extra buffer: a state emitted while nothing collects is dropped,
     * and a collector sees only states emitted after it subscribes.
     */
    internal val _state = MutableSharedFlow<PresentationViewState>(extraBufferCapacity = 1)
    val state: SharedFlow<PresentationViewState> = _state.asSharedFlow()

    /**
     * Must be set before getPresentation is called; destroy clears it, or hands it to the
     * controller first on a configuration change.
     */
    var viewRequest: PLYPresentationRequest? = null

    var presentation: Presentation? = null
    var properties: PresentationProperties? = null
    /**
     * At most one action is pending; attaching a new one fails the old one first.
     */
    private var pendingAction: ExecutableAction? = null

    /** Optional alert message waiting to be displayed. */
    var waitingAlertMessage: PLYAlertMessage? = null

    /**
     * Held weakly so this object does not keep an Activity alive; it starts empty, and the
     * activity getter then falls back to the context.
     */
    private var activityRef: WeakReference<Activity?> = WeakReference(null)

    init {
        // Registered before the purchase-state collector starts; destroy removes it.
        PLYPresentationViewController.addListener(this)
        
        // Launch the main initialization on IO thread
        launch(Dispatchers.IO) {
            // Initial setup on Main thread
            withContext(Dispatchers.Main) {
                // Runs on Main and completes before the one-second wait and the collection below
                // begin.
                resetStoreState()
            }
            
            // Keep observing purchase state changes
            delay(1000)
            // This collection runs inside the scope's job, so the cancel() in destroy is what ends
            // it.
            Fenteno.purchaseState
                .collect { state ->
                    onPurchaseStateChanged(state)
                }
        }
    }

    // ---- Action lifecycle helpers ----

    private fun attachPendingAction(action: ExecutableAction) {
        // The replaced action is failed with a message naming its action value, so its caller is
        // not left waiting.
        if (pendingAction != null) {
            pendingAction?.fail("New action attached while previous is still pending (${pendingAction?.action?.value})")
        }
        pendingAction = action
    }

    internal fun pendingActionSucceeded() {
        // The field is cleared before complete() runs, so a second call is a no-op and an action
        // attached from inside the callback is not wiped out.
        val action = pendingAction ?: return
        pendingAction = null
        action.complete()
    }

    internal fun pendingActionFailed(reason: String) {
        // Same ordering as pendingActionSucceeded: clear first, then fail with the given reason.
        val action = pendingAction ?: return
        pendingAction = null
        action.fail(reason)
    }

    internal fun postCloseAction(
        closeAll: Boolean = false,
        properties: PresentationProperties?,
    ) {
        // closeAll picks CloseAll instead of Close; both carry the PROGRAMMATIC close reason and
        // are posted with the given properties.
        val action = if (closeAll) {
            PLYPresentationAction.CloseAll(closeReason = PLYCloseReason.PROGRAMMATIC)
        } else {
            PLYPresentationAction.Close(closeReason = PLYCloseReason.PROGRAMMATIC)
        }
        ActionsOrchestrator.post(action, properties)
    }

    /**
     * Fetches a Presentation from the manager for the given display mode.
     * Returns null and emits an error state on failure.
     */
    suspend fun getPresentation(
        template: String? = null,
        displayMode: PLYPresentationDisplayMode
    ): Presentation? {
        return try {
            // When viewRequest is null, requireNotNull throws, and the catch below handles that
            // like any other load failure.
            PLYPresentationManager.getPresentation(requireNotNull(viewRequest), displayMode, template)
        } catch (e: Throwable) {
            // LoadFailure is emitted for every error; only a PLYError also gets an alert, whose
            // block closes this presentation and fails the pending action.
            _state.emit(PresentationViewState.LoadFailure(e.message))
            PLYLogger.e("Error fetching presentation ${e.message}", throwable = e)

            if(e is PLYError){
                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppError(error = e, block = {
                            postCloseAction(false, properties())
                            pendingActionFailed("Error fetching presentation: ${e.message}")
                        })
                    )
                )
            }

            // Null tells the caller that loading failed and that the states above were already
            // emitted.
            null
        }
    }

    // ---- State handling ----

    private suspend fun onPurchaseStateChanged(state: State): Unit = withContext(Dispatchers.Main) {
            // Every instance collects purchase states, but only the controller's current one
            // reacts; others return without emitting.
            if (!PLYPresentationViewController.isCurrent(this@PLYPresentationViewModel)) return@withContext

            when (state) {
                is State.PurchaseDeferred -> {
                    // The renewal date is looked up by taking the pending outcome's plan, finding
                    // the product that contains it, then the active subscription on any of that
                    // product's plans; with no plan or no match, renewalDate stays null.
                    PLYEventManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId, state.offerVendorId, PLYSessionManager.lastPurchasedActionPresentation))
                    val plan = PLYPresentationViewController.pendingOutcome?.plan
                    val product =
                        PLYManager.products.firstOrNull { it.plans.map { selectedPlan -> selectedPlan.id }.contains(plan?.id) }
                    val subscription =
                        PLYUserSubscriptionsStorage.getActiveSubscriptions()
                            .firstOrNull { it.plan.id in (product?.plans?.map { it.id } ?: emptyList()) }
                    val formattedRenewDate =
                        subscription?.data?.getFormattedRenewalDate(context = context)
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppOptionChangedSuccess(
                                renewalDate = formattedRenewDate,
                                block = { pendingActionSucceeded() }
                            )
                        )
                    )
                    // In this branch and several below, progress is hidden here only when no
                    // Fenteno.uiHandler is set.
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }

                }
                is State.PurchaseComplete -> {
                    // A completed purchase closes any web checkout dialog and records a PURCHASED
                    // outcome. The alert variant depends on whether a vendor user id is stored,
                    // and this branch does not hide progress.
                    _state.emit(PresentationViewState.DismissWebCheckoutDialog)
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(
                            purchaseResult = PLYPurchaseResult.PURCHASED,
                            plan = state.plan
                        )
                    )

                    val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppSuccess { pendingActionSucceeded() }
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified { pendingActionSucceeded() }
                    }
                    _state.emit(PresentationViewState.DisplayAlert(alertMessage))
                }

                is State.RestorationComplete -> {
                    // The RESTORED outcome is recorded even for silent restorations; only the
                    // alert is skipped below.
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(
                            purchaseResult = PLYPurchaseResult.RESTORED,
                            plan = state.plan
                        )
                    )

                    // A silent restoration returns here without resolving the pending action.
                    if (state.isSilent) return@withContext

                    val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppRestorationSuccess { pendingActionSucceeded() }
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified { pendingActionSucceeded() }
                    }
                    _state.emit(PresentationViewState.DisplayAlert(alertMessage))
                }

                is State.Error -> {
                    // A generic error alert is shown unless the error is null, a user
                    // cancellation, one of the three cloud-service errors or ProductNotFound. For
                    // the cloud-service errors nothing is shown and the pending action is not
                    // failed in this branch.
                    if (state.error != null &&
                        state.error != PLYError.PaymentCancelled &&
                        state.error != PLYError.CloudServiceNetworkConnectionFailed &&
                        state.error != PLYError.CloudServicePermissionDenied &&
                        state.error != PLYError.CloudServiceRevoked &&
                        state.error != PLYError.ProductNotFound
                    ) {
                        _state.emit(
                            PresentationViewState.DisplayAlert(
                                PLYAlertMessage.InAppError(error = state.error) { pendingActionFailed(state.error?.message.toString()) })
                        )
                    }

                    // A user cancellation fails the pending action at once, with no alert, and
                    // records a PurchaseCancelled event.
                    if (state.error == PLYError.PaymentCancelled) {
                        pendingActionFailed("Purchase cancelled by user")
                        PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                    }

                    // ProductNotFound, excluded above, gets its own alert of the same form.
                    if (state.error == PLYError.ProductNotFound) {
                        _state.emit(
                            PresentationViewState.DisplayAlert(
                                PLYAlertMessage.InAppError(error = state.error) { pendingActionFailed(state.error?.message.toString()) })
                        )
                    }

                    // Unlike most other branches, errors hide progress whether or not a uiHandler
                    // is set.
                    hideProgress()
                }

                is State.ConsumedError -> {
                    // The alert always shows ValidationFailed, carrying this state's message,
                    // while the failure reason passed to the pending action comes from
                    // state.error.
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(error = PLYError.ValidationFailed().apply { this.message = state.message }) {
                                pendingActionFailed(
                                    state.error?.message.toString(),
                                )
                            })
                    )
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }

                is State.AlreadyPurchased -> {
                    // Already-owned purchases fail the pending action and hide progress without
                    // any alert.
                    pendingActionFailed(state.error?.message.toString())
                    hideProgress()
                }

                is State.RestorationFailed -> {
                    // Silent restore failures emit nothing, leave the pending action in place and
                    // do not hide progress.
                    if (state.isSilent) return@withContext

                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppRestorationError(error = state.error) { pendingActionFailed(state.error?.message.toString()) }
                        )
                    )
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }

                is State.RestorationNoProducts -> {
                    if (state.isSilent) return@withContext

                    // The alert always reports NoProductsToRestore, while the failure reason comes
                    // from the state's own error.
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(error = PLYError.NoProductsToRestore) { pendingActionFailed(state.error?.message.toString()) }
                        )
                    )
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }

                is State.PurchaseFailed -> {
                    // The web checkout dialog is dismissed before the error alert; a
                    // StoreProductNotAvailable failure is also reported as a
                    // StoreProductFetchFailed event.
                    _state.emit(PresentationViewState.DismissWebCheckoutDialog)
                    if (state.error == PLYError.StoreProductNotAvailable) {
                        PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                    }
                    _state.emit(
                        PresentationViewState.DisplayAlert(
                            PLYAlertMessage.InAppError(error = state.error) { pendingActionFailed(state.error?.message.toString()) }
                        )
                    )
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }

                is State.WebCheckoutStarted -> {
                    // The dialog gets the checkout URL, and the same URL and provider go into the
                    // WebCheckoutOpenedInWebBrowser event.
                    _state.emit(PresentationViewState.ShowWebCheckoutDialog(state.url))
                    PLYEventManager.newEvent(PLYEvent.WebCheckoutOpenedInWebBrowser(state.provider, state.url))
                }
                is State.WebCheckoutTransmitting -> {
                    _state.emit(PresentationViewState.UpdateWebCheckoutDialog)
                }

                // These states need no screen reaction; listing them keeps the when exhaustive.
                State.Empty,
                State.NotAvailable,
                State.Setup,
                State.RestoreStarted,
                State.Disconnected,
                State.ItemNotOwned,
                is State.RestorePurchases,
                is State.SynchronizePurchases,
                is State.ValidatePurchase -> Unit
            }
        }

    override fun onWebCheckout(action: ExecutableAction) {
        // Only records the action; it is resolved later by web checkout states, alerts or
        // cancelWebCheckoutFlow.
        attachPendingAction(action)
    }

    override fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        attachPendingAction(action)
        // emit suspends, so it runs in a coroutine on Main; the screen starts the purchase when it
        // sees the Purchase state.
        launch {
            _state.emit(PresentationViewState.Purchase(plan, offer))
        }
    }

    override fun onRestore(action: ExecutableAction) {
        attachPendingAction(action)
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        // Restoring with silently = false means results come back as non-silent restoration
        // states, which produce alerts and resolve the pending action.
        PLYManager.restorePurchases(silently = false)
    }

    override fun onRefresh() {
        launch {
            _state.emit(PresentationViewState.RefreshPresentation)
        }
    }

    override fun selfClose(all: Boolean) {
        launch {
            // Passes this view model so selfCloseWork can act on this screen; all is forwarded
            // unchanged.
            selfCloseWork(all, this@PLYPresentationViewModel)
        }
    }

    override fun hideProgress() {
        // Hiding progress is delegated to the controller with the current properties, which may be
        // null.
        PLYPresentationViewController.resetToNormalState(properties)
    }

    override fun onOpenFlowStep() {
        launch {
            _state.emit(PresentationViewState.OpenFlowStep())
        }
    }

    override fun onOpenPresentation() {
        launch {
            _state.emit(PresentationViewState.OpenPresentation())
        }
    }

    override fun onOpenPlacement() {
        launch {
            _state.emit(PresentationViewState.OpenPlacement())
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(PresentationViewState.OpenExternalDeepLink(url))
        }
    }

    override fun restoreState() {
        launch {
            _state.emit(PresentationViewState.RestoreState)
        }
    }

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(PresentationViewState.DisplayAlert(alertMessage))
        }
    }

    override fun onContainersLoaded() {
        // containersLoadedOnMainThread always runs on Main, reached after a hop through the IO
        // dispatcher.
        launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                containersLoadedOnMainThread(this@PLYPresentationViewModel)
            }
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(PresentationViewState.DefaultPlanLoaded)
        }
    }

    override val activity: Activity? get() {
        // A live Activity set through setActivity wins; otherwise the Activity is taken from the
        // context.
        return activityRef.get() ?: context.activity
    }

    override fun presentation(): Presentation? {
        return presentation
    }

    override fun properties(): PresentationProperties? {
        return properties
    }

    // ---- Flow operations ----

    /**
     * Launches the purchase preparation flow for [plan].
     */
    internal fun preparePurchase(
        activity: Activity?,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        onCancelled: (() -> Unit)? = null
    ): kotlinx.coroutines.Job {
        // Returns the Job so the caller can cancel the preparation flow.
        return launch {
            preparePurchaseFlow(plan, offer, this@PLYPresentationViewModel, activity, onCancelled)
        }
    }

    /**
     * Executes the actual purchase and updates the pending outcome.
     */
    internal fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer? = null) {
        // The outcome is recorded with only the plan before purchasing; later purchase states
        // replace it with a result.
        PLYPresentationViewController.updateOutcome(
            PLYPresentationOutcome(
                plan = plan
            )
        )
        PLYManager.purchase(activity, plan, offer)
    }

    /**
     * Verifies that the SDK is properly configured after process death.
     * Returns true if configuration is valid and ready, false otherwise.
     * Emits a [PresentationViewState.LoadFailure] state if verification fails.
     */
    suspend fun verifyConfiguration(): Boolean {
        // Configuration is checked in order: a blank or missing API key fails at once, then one
        // reconfiguration attempt is made before the final check.
        if (Fenteno.apiKey.isNullOrBlank()) {
            PLYLogger.e("API Key not set — SDK may not have been re-initialized after process death")
            _state.emit(PresentationViewState.LoadFailure("API Key not set after process death"))
            return false
        }

        if (!PLYManager.isConfigured) {
            // The application context is used, not the screen context, before configure() is
            // called.
            PLYManager.context = context.applicationContext
            PLYManager.configure()
        }

        // Checked again because configure() may leave the manager unconfigured; the caller gets
        // false plus a LoadFailure state.
        if (!PLYManager.isConfigured) {
            val errorMsg = "SDK reconfiguration failed after process death"
            PLYLogger.e(errorMsg)
            _state.emit(PresentationViewState.LoadFailure(errorMsg))
            return false
        }

        return true
    }

    fun destroy(isConfigurationChanged: Boolean) {
        // Orientation and saved-request bookkeeping apply only to the current instance; others
        // only run the cleanup below.
        val isCurrent = PLYPresentationViewController.isCurrent(this)
        if (isCurrent) {
            PLYPresentationViewController.isChangingOrientation = isConfigurationChanged
        }

        val lastPresentation = PLYSessionManager.lastDisplayedPresentation
        val hasFlow = lastPresentation?.flow != null
        // PresentationClosed is sent only for a real close of the current screen whose last
        // displayed presentation has no flow; on a configuration change the request is saved
        // instead so a new instance can reuse it.
        if (isCurrent && !isConfigurationChanged && !hasFlow) {
            val publicPresentation = presentation()?.toPublic()
            PLYEventManager.newEvent(PLYEvent.PresentationClosed(publicPresentation))
        } else if (isCurrent && isConfigurationChanged) {
            PLYPresentationViewController.savedViewRequest = viewRequest
        }

        // Any action still pending is failed before references are cleared, so its caller gets a
        // result.
        pendingActionFailed("Screen destroyed before action could complete")

        properties()?.onDestroy()

        // Removed before fields are cleared, so the controller no longer calls back into this
        // instance.
        PLYPresentationViewController.removeListener(this)

        activityRef.clear()

        presentation = null
        properties = null
        viewRequest = null

        // Cancels the shared job, stopping the purchase-state collection and every coroutine
        // launched here; the instance is not reused after this.
        cancel()
    }

    fun cancelWebCheckoutFlow() {
        // The web checkout process is cancelled first, then the pending action is failed with a
        // user-cancellation reason.
        PLYManager.webCheckoutManager.cancelProcess()
        pendingActionFailed("Web checkout cancelled by user")
    }

    fun setActivity(contextActivity: Activity?) {
        // Replaces the weak reference; passing null makes the activity getter fall back to the
        // context.
        activityRef = WeakReference(contextActivity)
    }
}
