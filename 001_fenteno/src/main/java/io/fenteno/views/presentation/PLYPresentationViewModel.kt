/*
 * Drives one presentation screen. It registers with PLYPresentationViewController as a listener
 * and turns its callbacks and the global Fenteno.purchaseState changes into PresentationViewState
 * values on a shared flow. It holds at most one pending ExecutableAction, which is completed or
 * failed when a purchase, restore or web checkout ends, or when the screen is destroyed. All
 * coroutines are children of one SupervisorJob on the main dispatcher. destroy unregisters the
 * listener, cancels that job and clears the held presentation data.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.ExecutableAction
import io.fenteno.common.coroutinesExceptionHandler
import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own CoroutineScope, so every bare launch below is tied to job and runs on Main
 * unless another dispatcher is given.
 */
internal class PLYPresentationViewModel(private val context: Context) : PLYPresentationViewController.Listener, CoroutineScope {

    /**
     * The getter builds a new context on each access but always reuses the same job. The
     * SupervisorJob keeps one failing child from cancelling its siblings, and failures go to
     * coroutinesExceptionHandler.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + coroutinesExceptionHandler

    /**
     * Declared before init, so it is set before init first calls launch and reads
     * coroutineContext.
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Has no replay or buffer, so emit suspends until current collectors take the value, and a
     * value emitted while nobody collects is lost.
     */
    private val _state = MutableSharedFlow<PresentationViewState>()
    val state = _state.asSharedFlow()

    /**
     * Returned by presentation() and used for the PresentationClosed event in destroy. Set to null
     * at the end of destroy.
     */
    var presentation: PLYInternalPresentation? = null
    /**
     * Passed to close actions and to resetToNormalState, and released with onDestroy in destroy.
     */
    var properties: PresentationProperties? = null
    /**
     * Sent to PLYPresentationManager when loading. On a configuration change it is handed to the
     * controller so the recreated screen can reuse it.
     */
    var viewProperties: PLYPresentationProperties? = null
    var waitingAlertMessage: PLYAlertMessage? = null
    /**
     * Held weakly so this view model does not keep a destroyed activity alive. getActivity falls
     * back to context when it is empty.
     */
    private var activity: WeakReference<Activity?> = WeakReference(null)

    /**
     * The listener is registered first, so controller callbacks can arrive before setup has run.
     * Setup runs on Main, and purchase-state collection starts one second after setUpOnMain
     * returns. The collect call never returns by itself and only stops when job is cancelled.
     */
    init {
        PLYPresentationViewController.addListener(this)
        launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                setUpOnMain()
            }

            delay(1000L)
            Fenteno.purchaseState.collect { onPurchaseStateChanged(it) }
        }
    }

    /**
     * Holds at most one action. A newer action replaces it, and the older one is failed first.
     */
    private var pendingAction: ExecutableAction? = null

    /**
     * For example, if a purchase action is pending and onRestore attaches a restore action, the
     * purchase action fails with a message naming its action value, and the restore action becomes
     * pending.
     */
    private fun attachPendingAction(action: ExecutableAction) {
        pendingAction?.fail("New action attached while previous is still pending (${pendingAction?.action?.value})")
        pendingAction = action
    }

    /**
     * The field is cleared before complete() runs, so a callback that resolves again finds null
     * and returns early. Each action is resolved at most once.
     */
    internal fun pendingActionSucceeded() {
        val action = pendingAction ?: return
        pendingAction = null
        action.complete()
    }

    /**
     * Works like pendingActionSucceeded, but fails the action with reason. It does nothing when no
     * action is pending.
     */
    internal fun pendingActionFailed(reason: String) {
        val action = pendingAction ?: return
        pendingAction = null
        action.fail(reason)
    }

    /**
     * closeAll chooses CLOSE_ALL over CLOSE, and the same flag is passed as the close parameter.
     * For example, false posts CLOSE with close = false.
     */
    internal fun postCloseAction(closeAll: Boolean = false, properties: PresentationProperties?) {
        ActionsOrchestrator.post(
            action = if (closeAll) PLYPresentationAction.CLOSE_ALL else PLYPresentationAction.CLOSE,
            parameters = PLYPresentationActionParameters(close = closeAll),
            properties = properties,
        )
    }

    /**
     * Returns null on any thrown error. LoadFailure is always emitted first. An in-app alert is
     * added only for PLYError, and dismissing it posts a close and fails the pending action.
     */
    suspend fun getPresentation(template: String? = null, displayMode: PLYPresentationDisplayMode): PLYInternalPresentation? {
        try {
            return PLYPresentationManager.getPresentation(
                viewProperties,
                displayMode,
                template
            )
        }
        catch (e: Throwable) {
            _state.emit(PresentationViewState.LoadFailure)
            PLYLogger.e(message = "Error fetching presentation ${e.message}", e = e)
            if (e is PLYError) {
                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppError(e) {
                            postCloseAction(properties = properties)
                            pendingActionFailed("Error fetching presentation: ${e.message}")
                        }
                    )
                )
            }
        }
        return null
    }

    /**
     * Runs on Main. Only the view model the controller marks as current reacts, and any others
     * return without emitting or resolving anything.
     */
    private suspend fun onPurchaseStateChanged(state: State) {
        withContext(Dispatchers.Main) {
            if (!PLYPresentationViewController.isCurrent(this@PLYPresentationViewModel)) return@withContext
            when (state) {
                is State.Empty -> {}
                is State.PurchaseDeferred -> {
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptValidated(
                            state.planVendorId,
                            state.offerVendorId,
                            PLYSessionManager.lastPurchasedActionPresentation
                        ))

                    // Finds the product whose plans include planToBuy, which purchase() sets. Then
                    // it looks for an active subscription to any plan of that product. renewalDate
                    // stays null when either lookup finds nothing.
                    val product = PLYManager.storage.products.firstOrNull { product ->
                        product.plans.any { it.id == PLYPresentationViewController.planToBuy?.id }
                    }
                    val currentSubscription = product?.let {
                        PLYUserSubscriptionsStorage.activeSubscriptions.firstOrNull { subscription ->
                            product.plans.map { it.id }
                                .contains(subscription.plan.id)
                        }
                    }
                    val renewalDate = currentSubscription?.data?.getFormattedRenewalDate(context)
                    _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppOptionChangedSuccess(renewalDate){
                        pendingActionSucceeded()
                    }))
                    // When Fenteno.uiHandler is set, progress is not reset here.
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }
                is State.ValidatePurchase -> { }
                is State.PurchaseComplete -> {
                    // Clears any web checkout dialog, records PURCHASED and the bought plan, then
                    // shows a success alert. The alert depends on whether a vendor user id is
                    // stored, and dismissing it completes the pending action.
                    _state.emit(PresentationViewState.DismissWebCheckoutDialog)
                    PLYPresentationViewController.setPurchaseResult(PLYProductViewResult.PURCHASED)
                    PLYPresentationViewController.planToBuy = state.plan

                    val alert = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppSuccess {
                            pendingActionSucceeded()
                        }
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified {
                            pendingActionSucceeded()
                        }
                    }

                    _state.emit(PresentationViewState.DisplayAlert(alert))
                    PLYStoreManager.disconnect()
                }
                is State.RestorePurchases -> { }
                is State.RestorationComplete -> {
                    PLYPresentationViewController.setPurchaseResult(PLYProductViewResult.RESTORED)
                    PLYPresentationViewController.planToBuy = state.plan

                    // A silent restoration still records RESTORED and the plan, but shows no alert
                    // and leaves the pending action unresolved.
                    if (state.isSilent) return@withContext

                    val alert = if (PLYManager.storage.vendorUserId != null) {
                        PLYAlertMessage.InAppRestorationSuccess {
                            pendingActionSucceeded()
                        }
                    } else {
                        PLYAlertMessage.InAppSuccessUnauthentified {
                            pendingActionSucceeded()
                        }
                    }
                    _state.emit(PresentationViewState.DisplayAlert(alert))
                }
                is State.Error -> {
                    // The generic alert is skipped for a null error and for five listed errors.
                    // PaymentCancelled fails the action directly, and ProductNotFound gets its own
                    // alert below. The three cloud-service errors and a null error show nothing
                    // and leave the action pending. Progress is reset in every Error case.
                    if (state.error != null
                        && state.error != PLYError.PaymentCancelled
                        && state.error != PLYError.CloudServiceNetworkConnectionFailed
                        && state.error != PLYError.CloudServicePermissionDenied
                        && state.error != PLYError.CloudServiceRevoked
                        && state.error != PLYError.ProductNotFound
                    ) {
                        _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error){
                            pendingActionFailed(state.error?.message.toString())
                        }))
                    }
                    // A cancelled payment fails the pending action at once, with no alert, and
                    // logs a PurchaseCancelled event.
                    if (state.error == PLYError.PaymentCancelled) {
                        pendingActionFailed("Purchase cancelled by user")
                        PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                    }
                    if (state.error == PLYError.ProductNotFound) {
                        _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error){
                            pendingActionFailed(state.error?.message.toString())
                        }))
                    }
                    hideProgress()
                }
                is State.ConsumedError -> {
                    // Wraps the state's message in a ValidationFailed error so the alert shows
                    // that text. The action's failure reason, however, comes from state.error.
                    val alert = PLYAlertMessage.InAppError(PLYError.ValidationFailed().apply { message = state.message }){
                        pendingActionFailed(state.error?.message.toString())
                    }
                    _state.emit(PresentationViewState.DisplayAlert(alert))
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }
                is State.AlreadyPurchased -> {
                    // Fails the pending action immediately, with no alert, and always resets
                    // progress.
                    pendingActionFailed(state.error?.message.toString())
                    hideProgress()
                }
                is State.RestorationFailed -> {
                    // Silent restore failures emit nothing and leave the pending action
                    // unresolved.
                    if (state.isSilent) return@withContext

                    _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppRestorationError(state.error){
                        pendingActionFailed(state.error?.message.toString())
                    }))
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }
                is State.RestorationNoProducts -> {
                    if (state.isSilent) return@withContext

                    _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore){
                        pendingActionFailed(state.error?.message.toString())
                    }))
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }
                is State.RestoreStarted -> { }
                is State.NotAvailable -> {}
                is State.Setup -> { }
                is State.PurchaseFailed -> {
                    _state.emit(PresentationViewState.DismissWebCheckoutDialog)
                    // An unavailable store product is also reported as a StoreProductFetchFailed
                    // event before the alert.
                    if (state.error == PLYError.StoreProductNotAvailable) {
                        PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                    }
                    _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error){
                        pendingActionFailed(state.error?.message.toString())
                    }))
                    if (Fenteno.uiHandler == null) {
                        hideProgress()
                    }
                }
                is State.Disconnected -> { }
                is State.ItemNotOwned -> { }
                is State.SynchronizePurchases -> {}
                is State.WebCheckoutStarted -> {
                    // Opens the checkout dialog for state.url and logs the same url with the
                    // provider as vendorId.
                    _state.emit(PresentationViewState.ShowWebCheckoutDialog(state.url))
                    PLYEventManager.newEvent(
                        PLYEvent.WebCheckoutOpenedInWebBrowser(
                            vendorId = state.provider,
                            url = state.url,
                        )
                    )
                }
                is State.WebCheckoutTransmitting -> {
                    _state.emit(PresentationViewState.UpdateWebCheckoutDialog)
                }
            }
        }
    }

    /**
     * Only attaches the action. It is resolved later by purchase-state changes, by
     * cancelWebCheckoutFlow or by destroy.
     */
    override fun onWebCheckout(action: ExecutableAction) {
        attachPendingAction(action)
    }

    /**
     * The action is attached before the Purchase state is emitted, so the purchase flow that
     * follows resolves this action and not an older one.
     */
    override fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        attachPendingAction(action)
        launch {
            _state.emit(PresentationViewState.Purchase(plan, offer))
        }
    }

    /**
     * Attaches the action, logs RestoreStarted, then starts the restore. The outcome comes back
     * through the restoration states handled above.
     */
    override fun onRestore(action: ExecutableAction)  {
        attachPendingAction(action)
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        PLYManager.restorePurchases(false)
    }

    override fun onRefresh() {
        launch {
            _state.emit(PresentationViewState.RefreshPresentation)
        }
    }

    /**
     * Close handling is deferred to a coroutine on this scope, so it stops running if destroy has
     * already cancelled the job.
     */
    override fun selfClose(all: Boolean) {
        launch { performSelfClose(all, this@PLYPresentationViewModel) }
    }

    /**
     * Delegates to the controller with this screen's properties, which may be null after destroy.
     */
    override fun hideProgress() {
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

    /**
     * Hops from IO back to Main as init does, so onContainersLoadedOnMain runs in a later
     * coroutine and not inside the caller.
     */
    override fun onContainersLoaded() {
        launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                onContainersLoadedOnMain(this@PLYPresentationViewModel)
            }
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(PresentationViewState.DefaultPlanLoaded)
        }
    }

    /**
     * Prefers the activity set through setActivity, then whatever context.getActivity() resolves.
     */
    override fun getActivity(): Activity? = activity.get() ?: context.getActivity()

    override fun presentation(): PLYInternalPresentation? = presentation

    override fun properties(): PresentationProperties? = properties

    /**
     * Prepares a purchase asynchronously.
     *
     * @param activity Activity context for purchase
     * @param plan Plan to purchase
     * @param offer Optional promotional offer
     * @param onCancelled Optional callback invoked when purchase is cancelled
     * @return Job that can be cancelled to abort the operation
     */
    internal fun preparePurchase(
        activity: Activity?, plan: PLYPlan, offer: PLYPromoOffer?, onCancelled: (() -> Unit)? = null,
    ): Job {
        // The returned Job is a child of this scope, so destroy's cancel also aborts an unfinished
        // preparation.
        return launch {
            runPreparePurchase(plan, offer, this@PLYPresentationViewModel, activity, onCancelled)
        }
    }

    /**
     * Executes the purchase of the given plan.
     */
    internal fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
    ) {
        // Stored before purchasing so that later purchase states can find the plan, such as the
        // product lookup for a deferred purchase.
        PLYPresentationViewController.planToBuy = plan
        PLYManager.purchase(activity, plan, offer)
    }

    /**
     * A null or blank API key emits LoadFailure plus an alert and returns false. Otherwise the
     * manager is configured once with the application context, and the function returns true.
     */
    suspend fun verifyConfiguration(): Boolean {
        if (Fenteno.apiKey.isNullOrBlank()) {
            _state.emit(PresentationViewState.LoadFailure)
        } else {
            if (!PLYManager.isConfigured()) {
                PLYManager.setContext(context.applicationContext)
                PLYManager.configure()
            }
            return true
        }

        PLYLogger.e(message = "SDK configuration failed : API Key not set")
        // Dismissing the alert posts a single CLOSE and fails any pending action with the same
        // text.
        _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set")) {
            postCloseAction(false, properties)
            pendingActionFailed("SDK configuration failed : API Key not set")
        }))
        return false
    }

    fun destroy(isConfigurationChanged: Boolean) {
        // Only the current view model handles its destruction
        if (!PLYPresentationViewController.isCurrent(this)) return

        // Passes the configuration-change flag to the controller before deciding whether this is a
        // real close.
        PLYPresentationViewController.setChangingOrientation(isConfigurationChanged)

        // Do not close the presentation when it belongs to a flow
        val hasFlow = PLYSessionManager.lastDisplayedPresentation?.flow != null
        // Only a real close outside a flow fails the pending action and reports
        // PresentationClosed. A configuration change instead saves
        // viewProperties for the recreated screen.
        if (!isConfigurationChanged && !hasFlow) {
            // Allow pending action to be resolved when the presentation is destroyed
            pendingActionFailed("Screen destroyed before action could complete")
            cancel() // cancel the coroutine job so no collectors or callbacks remain
            PLYEventManager.newEvent(PLYEvent.PresentationClosed(presentation?.toPublic()))
        } else if (isConfigurationChanged) {
            PLYPresentationViewController.setSavedViewProperties(viewProperties)
        }
        // This teardown runs on every destroy of the current view model, whether for a real close,
        // a flow or a configuration change.
        properties?.onDestroy()
        // Removing the listener stops controller callbacks. Together with the cancel below, which
        // ends the purchase-state collector, this stops new states from reaching this instance.
        PLYPresentationViewController.removeListener(this)
        activity.clear()
        cancel()

        // Cleared last so that the PresentationClosed event and setSavedViewProperties above still
        // see the values.
        presentation = null
        properties = null
        viewProperties = null
    }

    /**
     * Cancels the checkout process first, then fails any pending action with a user-cancellation
     * reason.
     */
    fun cancelWebCheckoutFlow() {
        PLYManager.webCheckoutManager.cancelProcess()
        pendingActionFailed("Web checkout cancelled by user")
    }

    /**
     * Replaces the weak reference and does not clear the previous one. Passing null makes
     * getActivity fall back to context.
     */
    fun setActivity(activity: Activity?) {
        this.activity = WeakReference(activity)
    }
}
