/*
 * Keeps a stack of presentation screens as listeners, treats the last registered one as the
 * current screen, and routes presentation actions to it. processAction first offers each action to
 * an optional interceptor supplied by the app. The interceptor's callback either passes the action
 * back to continueAction or ends it by hiding progress. Without an interceptor, continueAction
 * runs directly unless the action is required. continueAction dispatches on the action type to the
 * current listener and checks the transaction mode before a purchase or restore. Selection and
 * dimension updates run on the default dispatcher under one shared mutex, so changes to the
 * current properties happen one at a time.
 */
package io.fenteno.views.template

import android.app.Activity
import android.net.Uri
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object PLYViewController {

    /**
     * Holds a view together with the state to reapply after its normal reset in
     * resetToNormalState; null means no such view is pending.
     */
    var viewWithAction = null as Pair<FentenoView<*>,ComponentState>?
    var defaultCallbackResultHandler: ((result: PLYProductViewResult,plan: PLYPlan?) -> Unit)? = null
    /**
     * Optional interceptor that receives presentation info, the action, its parameters and a
     * callback; invoking the callback with true lets the SDK run the action, and false marks it as
     * handled by the app.
     */
    var paywallActionHandler: ((
        info: PLYPresentationInfo,
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        onProcessAction: ((Boolean) -> Unit)
    ) -> Unit)? = null
    var purchaseResult: PLYProductViewResult? = null
    var planToBuy: PLYPlan? = null

    /**
     * Implemented by each open presentation screen; the controller usually calls only the last
     * registered listener, while hideProgress and selfClose(all = true) reach every listener.
     */
    internal interface Listener {
        fun onPurchase(plan: PLYPlan)
        fun onOpenWebView(title: String? = null, url: String)
        fun onOpenPdfFile(title: String? = null, url: String)
        fun onRestore()
        fun onOpenPromoCode()
        fun onRefresh()
        fun selfClose()
        fun hideProgress()
        fun onOpenPresentation(id: String?)
        fun onOpenPlacement(id: String?)
        fun onOpenExternalDeepLink(url: String)
        fun restoreState()
        fun onDisplayError(alertMessage: PLYAlertMessage)

        fun onContainersLoaded()
        fun onDefaultPlanLabelDisplayed()

        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
        val activity: Activity?
    }

    /**
     * Shared by applySelectedForPlan, applySelectedForPresentation and applyDimensionsConstraints,
     * so only one of them mutates the current properties at a time.
     */
    val mutex = Mutex()
    /**
     * Order matters: the last element is the current presentation, and an empty list means every
     * lookup returns null.
     */
    internal val listeners = mutableListOf<Listener>()

    /**
     * Duplicates are ignored, so adding a listener that is already registered does not move it to
     * the end and does not make it current.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * True only for the last registered listener; false for every listener when the list is empty.
     */
    fun isCurrent(listener: Listener): Boolean {
        return listeners.lastOrNull() == listener
    }

    fun getCurrent(): PresentationProperties? {
        return listeners.lastOrNull()?.properties()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addContainer(containerView: ContainerView<*>) {
        getCurrent()?.addContainer(containerView)
    }

    /**
     * A null planVendorId does nothing; otherwise the call suspends until the mutex is free, so it
     * waits for any earlier update still running.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.Default) {
            if (planVendorId != null) {
                mutex.withLock {
                    getCurrent()?.applySelectedForPlan(component, planVendorId, reset)
                }
            }
        }
    }
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.Default) {
            if (presentationVendorId != null) {
                mutex.withLock {
                    getCurrent()?.applySelectedForPresentation(component, presentationVendorId, reset)
                }
            }
        }

    }

    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                getCurrent()?.applyDimensionsConstraints()
            }
        }
    }

    /**
     * With a pending pair of view V and state S, V goes to normal and then to S and the pair is
     * cleared; with no pair, every container of the current properties is set to normal.
     */
    fun resetToNormalState() {
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            viewWithAction = null
        } ?: run {
            getCurrent()?.containers?.forEach { it.updateState(ComponentState.normal) }
        }
    }

    fun updateAllLabels() {
        getCurrent()?.containers?.forEach { it.updateLabels() }
    }

    fun setupFocus() {
        getCurrent()?.setupFocus()
    }

    suspend fun restoreState() {
        getCurrent()?.restoreState()
    }

    /**
     * Routed through processAction, so an interceptor sees the close before the SDK does; the all
     * flag travels as closeAll to selfClose.
     */
    internal fun close(all: Boolean = false) {
        processAction(PLYPresentationAction.CLOSE,
            parameters = PLYPresentationActionParameters(closeAll = all))
    }

    /**
     * Iterates a reversed copy, so listeners that unregister while closing do not disturb the
     * loop; with A, B and C registered, C closes first, then B, then A.
     */
    internal fun selfClose(all: Boolean = false) {
        if(all) {
            listeners.toList().asReversed().forEach {
                it.selfClose()
            }
        } else {
            listeners.lastOrNull()?.selfClose()
        }
    }

    /**
     * When required is true and no one handles the action, because there is no interceptor or it
     * answers true, the action is only logged.
     */
    fun processAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters, required: Boolean = false) {
        paywallActionHandler?.let {
            it.invoke(
                PLYPresentationInfo(
                    activity = getCurrentActivity(),
                    contentId = PLYStoreManager.getContentId(),
                    presentationVendorId = getCurrent()?.presentation?.vendorId,
                    placementVendorId = getCurrent()?.presentation?.placementVendorId,
                    audienceVendorId = getCurrent()?.presentation?.audienceVendorId,
                    abTestVendorId = getCurrent()?.presentation?.abTestVendorId,
                    abTestVariantVendorId = getCurrent()?.presentation?.abTestVariantVendorId

                ), action, parameters
            ) { close ->
                // true: the interceptor hands the action back to the SDK
                if (close) {
                    if (required)
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }
                } else {
                    // Records PurchaseCancelledByApp only for purchases in a mode that can
                    // validate transactions; displayError = false keeps this check from showing an
                    // error.
                    if(action == PLYPresentationAction.PURCHASE && Fenteno.runningMode.checkCanValidateTransaction(displayError = false)) {
                        PLYEventManager.newEvent(
                            PLYEvent.PurchaseCancelledByApp(parameters.plan?.vendorId)
                        )
                    }

                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    hideProgress()
                }
            }
            PLYLogger.i("Passing action ${action.value} to interceptor")
            // Returning here keeps the no-interceptor branch below from also running the action.
            return@processAction
        }
        if (required)
            PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
        else {
            PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
            continueAction(action, parameters)
        }
    }

    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when(action) {
            PLYPresentationAction.CLOSE -> selfClose(parameters.closeAll)
            PLYPresentationAction.LOGIN -> {
                // Runs after the app's login handling; the current screen refreshes only when
                // Fenteno is no longer anonymous.
                if(Fenteno.isAnonymous) PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                else listeners.lastOrNull()?.onRefresh()
            }
            PLYPresentationAction.NAVIGATE -> navigate(parameters.title, parameters.url)
            PLYPresentationAction.PURCHASE -> {
                // A purchase needs both a plan and a mode that validates transactions; otherwise
                // the code logs an error and returns views to their normal state.
                if (parameters.plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.lastOrNull()?.onPurchase(parameters.plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                // If the mode cannot validate transactions, the restore is skipped and views are
                // reset instead.
                if(Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.lastOrNull()?.onRestore()
                } else {
                    resetToNormalState()
                }
            }
            PLYPresentationAction.OPEN_PLACEMENT -> openPlacement(parameters.placement)
            PLYPresentationAction.OPEN_PRESENTATION -> openPresentation(parameters.presentation)
            PLYPresentationAction.PROMO_CODE -> listeners.lastOrNull()?.onOpenPromoCode()
            else -> {}
        }
    }

    private fun openPresentation(id: String?) {
        // Falls back to the presentation selected on the current screen; when both are null, it
        // returns without emitting an event.
        val presentationToOpen = id ?: getCurrent()?.selectedPresentationId ?: return
        PLYEventManager.newEvent(PLYEvent.PresentationOpened(presentationToOpen))
        listeners.lastOrNull()?.onOpenPresentation(presentationToOpen)
    }

    private fun openPlacement(id: String?) {
        // A null id returns at once, so no PlacementOpened event is emitted.
        val placementId = id ?: return
        PLYEventManager.newEvent(PLYEvent.PlacementOpened(placementId))
        listeners.lastOrNull()?.onOpenPlacement(placementId)
    }

    private fun navigate(title: String?, url: Uri?) {
        when {
            // The order of the checks matters: a case-insensitive "pdf" suffix wins first, so
            // ".../doc.PDF" opens as a PDF. Any other URL containing "http" opens a web view, the
            // rest go out as deep links, and a null URL does nothing.
            url?.toString()?.endsWith("pdf", true) == true -> listeners.lastOrNull()
                ?.onOpenPdfFile(title, url.toString())

            url?.toString()?.contains("http") == true -> listeners.lastOrNull()
                ?.onOpenWebView(title, url.toString())
            else -> url?.let { listeners.lastOrNull()?.onOpenExternalDeepLink(url.toString()) }
        }
    }

    internal fun getCurrentActivity(): Activity? {
        return listeners.lastOrNull()?.activity
    }

    internal fun hideProgress() {
        // Reaches every listener, not only the current one, so progress is hidden on all stacked
        // screens.
        listeners.forEach {
            it.hideProgress()
        }
    }

    /**
     * An explicit planVendorId takes priority over the current screen's selected plan; if both are
     * null, no plan matches and the error path runs.
     */
    internal fun getPlanToPurchase(planVendorId: String?): PLYPlan? {
        val planToBuy = planVendorId ?: getCurrent()?.selectedPlanId
        // Flattens the plans of all stored products into one list before searching it by vendorId.
        val plans = PLYManager.storage.getProducts().flatMap { it.plans }
        val plan = plans.find { it.vendorId == planToBuy }

        // An unknown plan shows ProductNotFound on the current screen and emits no events.
        if(plan == null) {
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(
                PLYError.ProductNotFound
            ))
            return null
        }

        // The selected plan is recorded before PurchaseTapped is emitted.
        PLYEvent.setSelectedPlan(plan.vendorId)
        PLYEventManager.newEvent(PLYEvent.PurchaseTapped())

        return plan
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }

}
