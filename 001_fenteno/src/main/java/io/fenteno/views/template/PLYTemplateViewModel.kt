/*
 * Drives one template paywall screen: it reacts to clicks and callbacks from PLYViewController, to
 * purchase and restore outcomes from the SDK, and to configuration and loading checks, and turns
 * each into a TemplateViewState event on a shared flow that the screen collects. Work runs in
 * coroutines on the main dispatcher under a scope owned by the view model. The init block
 * registers it as a listener and starts a long-running purchase-state collector. The presentation,
 * properties and viewProperties fields are filled in from outside, and both the purchase-state
 * filter and destroy() read them.
 */
package io.fenteno.views.template

import android.app.Activity
import android.content.Context
import io.fenteno.common.activity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** View model of a template presentation, registered as a [PLYViewController.Listener].
 *  Handles:
 *  - User inputs
 *  - SDK callbacks
 *  - Lifecycle regarding the client side
 **/
class PLYTemplateViewModel(private val context: Context) : PLYViewController.Listener,
    CoroutineScope {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings or the
     * collector started in init; destroy() cancels this job, which stops everything launched here.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * With no replay and no buffer, emit() suspends until every current collector has taken the
     * value. If nothing is collecting, the value is dropped, so events emitted before the screen
     * subscribes are lost.
     */
    private val _state = MutableSharedFlow<TemplateViewState>()
    val state = _state.asSharedFlow()

    /**
     * presentation() and properties() hand these to PLYViewController; destroy() uses properties
     * to decide which cached presentations to evict.
     */
    var presentation: PLYInternalPresentation? = null
    var properties: PresentationProperties? = null
    /**
     * Passed to the presentation fetch, and its presentationId is what onPurchaseStateChanged
     * matches against the current controller's presentation.
     */
    var viewProperties: PLYPresentationViewProperties? = null

    suspend fun getPresentation(
        template: String? = null,
        displayMode: PLYPresentationDisplayMode
    ): PLYInternalPresentation? {
        // Only PLYError is caught: the screen gets LoadFailure first, then an alert whose default
        // action resets the controller, and the method returns null. Any other exception reaches
        // the caller.
        val presentation: PLYInternalPresentation?

        try {
            presentation = PLYPresentationManager.getPresentation(
                presentationViewProperties = this.viewProperties,
                presentationDisplayMode = displayMode,
                placementId = template
            )
        } catch (e: PLYError) {
            _state.emit(TemplateViewState.LoadFailure)

            PLYLogger.e("Error fetching presentation " + e.message, e)

            _state.emit(
                TemplateViewState.DisplayAlert(
                    alertMessage = PLYAlertMessage.InAppError(e),
                    defaultAction = { PLYViewController.resetToNormalState() }
                )
            )

            return null
        }

        return presentation
    }

    init {
        PLYViewController.addListener(this)

        // The store state is reset to Empty first; collection of purchaseState starts only after a
        // one-second delay. collect suspends for as long as the flow keeps emitting, so this
        // coroutine normally lives until the job is cancelled.
        launch {
            PLYStoreManager.updateState(State.Empty)

            delay(1000)

            Fenteno.purchaseState.collect { state -> onPurchaseStateChanged(state) }
        }

    }

    private suspend fun onPurchaseStateChanged(state: State) {
        // check if the message concerns us and the current presentation.
        val shouldProcess = PLYViewController.current?.presentation?.vendorId == this.viewProperties?.presentationId

        if (!shouldProcess) return

        when (state) {
            is State.PurchaseComplete -> {
                // The result and plan are stored on the controller before the alert is emitted, so
                // they are set even if the emit is still waiting on a collector.
                PLYViewController.purchaseResult = PLYProductViewResult.PURCHASED
                PLYViewController.planToBuy = state.plan

                // A non-null vendor user id picks the plain success message; an anonymous buyer
                // gets the unauthenticated variant.
                val alertMessage = if( PLYManager.storage.vendorUserId != null
                ) PLYAlertMessage.InAppSuccess else
                    PLYAlertMessage.InAppSuccessUnauthentified

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = alertMessage,
                        defaultAction = { PLYViewController.resetToNormalState() }
                    )
                )
            }

            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId))

                // Looks for the product that offers the plan being bought, then the existing
                // subscription to any plan of that product. Its renewal date goes into the
                // message. If either lookup finds nothing, the date is null.
                val product = PLYManager.storage.products.find { product ->
                    product.plans.any { plan -> plan.id == PLYViewController.planToBuy?.id }
                }
                val oldPlan = product?.let {
                    PLYManager.storage.subscriptions.find { subscription ->
                        product.plans.map { plan -> plan.id }.contains(subscription.plan.id)
                    }
                }
                val data = oldPlan?.data
                val date = data?.getFormattedRenewalDate(context)

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = PLYAlertMessage.InAppOptionChangedSuccess(date),
                        defaultAction = { PLYViewController.resetToNormalState() }
                    )
                )

                // When a uiListener is set, hiding progress is left to it; otherwise the progress
                // state is reset here. The same rule holds in the later branches that check
                // uiListener.
                if( Fenteno.uiListener == null ){
                    // hide progress if no uiListener
                    hideProgress()
                }
            }

            is State.PurchaseFailed -> {
                if( state.error == PLYError.StoreProductNotAvailable ){
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = PLYAlertMessage.InAppError(state.error)
                    )
                )

                if( Fenteno.uiListener == null){
                    hideProgress()
                }
            }

            is State.Error -> {
                val error = state.error
                // Any non-null error except the five listed shows a generic alert. For example,
                // PaymentCancelled only logs a cancel event, and the three cloud-service errors
                // show nothing.
                if (error != null &&
                    error != PLYError.PaymentCancelled &&
                    error != PLYError.ProductNotFound &&
                    error != PLYError.CloudServiceNetworkConnectionFailed &&
                    error != PLYError.CloudServicePermissionDenied &&
                    error != PLYError.CloudServiceRevoked
                ) {
                    _state.emit(
                        TemplateViewState.DisplayAlert(
                            alertMessage = PLYAlertMessage.InAppError(error)
                        )
                    )
                }

                if (error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }

                // ProductNotFound is left out of the first check, so this is its only alert and it
                // is shown once.
                if (error == PLYError.ProductNotFound) {
                    _state.emit(
                        TemplateViewState.DisplayAlert(
                            alertMessage = PLYAlertMessage.InAppError(error)
                        )
                    )
                }

                // Unlike the other failure branches, Error resets progress whether or not a
                // uiListener is set.
                hideProgress()
            }

            is State.ConsumedError -> {
                // The store message is wrapped in a ValidationFailed error so it can be shown
                // through the same in-app error alert.
                val error = PLYError.ValidationFailed().apply {
                    this.message = state.message
                }

                val alertMessage = PLYAlertMessage.InAppError(error)

                _state.emit(TemplateViewState.DisplayAlert(alertMessage))

                if( Fenteno.uiListener == null){
                    hideProgress()
                }
            }

            State.Empty -> {}
            State.NotAvailable -> {}
            State.Setup -> {}
            State.Disconnected -> {}

            is State.AlreadyPurchased -> {
                hideProgress()
            }

            State.RestoreStarted -> {}

            is State.RestorationFailed -> {
                // Silent restores return here with no alert and no progress reset.
                if (state.isSilent) return
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = PLYAlertMessage.InAppRestorationError(state.error)
                    )
                )

                if( Fenteno.uiListener == null ){
                    hideProgress()
                }
            }

            is State.RestorationComplete -> {
                // The result and plan are recorded before the silent check, so a silent restore
                // still updates the controller even though no alert follows.
                PLYViewController.purchaseResult = PLYProductViewResult.RESTORED
                PLYViewController.planToBuy = state.plan

                if (state.isSilent) return

                val alertMessage = if( PLYManager.storage.vendorUserId != null
                ) PLYAlertMessage.InAppRestorationSuccess
                else PLYAlertMessage.InAppSuccessUnauthentified

                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = alertMessage,
                        defaultAction = { PLYViewController.resetToNormalState() }
                    )
                )
            }

            is State.RestorationNoProducts -> {
                if (state.isSilent) return
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        alertMessage = PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)
                    )
                )

                if( Fenteno.uiListener == null ){
                    hideProgress()
                }
            }

            is State.RestorePurchases -> {}
            is State.SynchronizePurchases -> {}
            is State.ValidatePurchase -> {}
        }
    }


    internal fun purchase(
        activity: Activity?,
        plan: PLYPlan,
        onCancelled: (() -> Unit)? = null
    ): Job {
        // Launched in this scope, so cancelling the view model's job in destroy() also cancels an
        // ongoing purchase flow. The returned Job lets the caller join or cancel it.
        return this.launch {
            purchaseFlow(
                plan = plan,
                listener = this@PLYTemplateViewModel,
                onCancelled = onCancelled,
                _activity = activity
            )
        }
    }

    suspend fun verifyConfiguration(): Boolean {
        // A null or blank API key fails right away and emits LoadFailure, then an alert, the same
        // way a failed fetch does.
        if (Fenteno.apiKey.isNullOrBlank()) {
            _state.emit(TemplateViewState.LoadFailure)

            PLYLogger.e("SDK configuration failed : API Key not set")

            _state.emit(
                TemplateViewState.DisplayAlert(
                    alertMessage = PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set")),
                    defaultAction = { PLYViewController.resetToNormalState() }
                )
            )

            return false
        }

        // Sanity checks…
        if (!PLYManager.isConfigured().first) {
            // The application context is stored rather than this view model's context, and
            // configure() is tried only when the first check fails. An SDK that is already
            // configured returns true without touching either.
            PLYManager.context = context.applicationContext
            PLYManager.configure()
        } else {
            return true
        }

        // isConfigured() is called again after configure(); the second value of its pair names the
        // missing item in both the log and the alert.
        if (!PLYManager.isConfigured().first) {
            _state.emit(TemplateViewState.LoadFailure)

            PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured().second} not found")

            _state.emit(
                TemplateViewState.DisplayAlert(
                    alertMessage = PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured().second} not found")),
                    defaultAction = { PLYViewController.resetToNormalState() }
                )
            )

            return false
        }

        return true
    }

    //region PLYViewController.Listener
    override fun onPurchase(plan: PLYPlan) {
        // Presentations in preview mode never emit a Purchase state. The progress is reset so the
        // screen does not stay busy.
        if( PLYViewController.current?.presentation?.preview == true ){
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()

            return
        }

        launch {
            // The screen collects this state and starts the purchase, typically through purchase()
            // above.
            _state.emit(TemplateViewState.Purchase(plan))
        }
    }

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenWebView(title, url))
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(TemplateViewState.OpenPDF(title, url))
        }
    }

    override fun onRestore() {
        if( PLYViewController.current?.presentation?.preview == true ){
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()

            return
        }

        // Nothing is emitted here: restorePurchases reports back through purchaseState, and the
        // Restoration states in onPurchaseStateChanged turn that into alerts.
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())

        PLYManager.restorePurchases(isAnonymous = false)
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(TemplateViewState.OpenPromoCode)
        }
    }

    override fun onRefresh() {
        launch {
            _state.emit(TemplateViewState.RefreshPresentation)
        }
    }

    override fun selfClose() {
        launch {
            // SelfClose is emitted only after readyToPurchase() returns, so the store is reset
            // before the screen closes.
            PLYStoreManager.readyToPurchase()
            _state.emit(TemplateViewState.SelfClose)
        }
    }

    override fun hideProgress() {
        PLYViewController.resetToNormalState()
    }

    override fun restoreState() {
        launch {
            _state.emit(TemplateViewState.RestoreState)
        }
    }

    override fun onOpenPresentation(id: String?) {
        launch {
            _state.emit(TemplateViewState.OpenPresentation(id))
        }
    }

    override fun onOpenPlacement(id: String?) {
        launch {
            _state.emit(TemplateViewState.OpenPlacement(id))
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(TemplateViewState.OpenExternalDeepLink(url))
        }
    }

    override fun getActivity(): Activity? = context.activity

    override fun presentation() = presentation
    override fun properties() = properties
    //endregion

    fun destroy() {
        // A view model that is no longer the current listener returns before doing any cleanup.
        if (!PLYViewController.isCurrent(this)) {
            // only the current listener cleans up
            return
        }

        // Evicts only cached entries whose vendorId and placementId both match this presentation.
        // When properties is null, only entries with both ids null match.
        PLYPresentationManager.cachedPresentations.removeAll { presentation ->
            presentation.vendorId == this.properties?.presentation?.vendorId &&
                    presentation.placementId == this.properties?.presentation?.placementId
        }

        PLYEventManager.newEvent(PLYEvent.PresentationClosed())

        PLYViewController.current?.onDestroy()

        // The job is cancelled after the close event and the controller's onDestroy, so the
        // collector and any pending emits stop. Coroutines launched after this point are cancelled
        // at once.
        this.job.cancel()
        PLYViewController.removeListener(this)
    }

    override fun onContainersLoaded() {
        launch {
            _state.emit(TemplateViewState.Loaded)
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(TemplateViewState.DefaultPlanLoaded)
        }
    }

    /**
     * The alert has no default action, unlike the load and configuration failures that reset the
     * controller when dismissed.
     */
    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(
                TemplateViewState.DisplayAlert(
                    alertMessage = alertMessage,
                )
            )
        }
    }
}
