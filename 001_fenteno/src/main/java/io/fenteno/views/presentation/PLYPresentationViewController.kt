/*
 * Keeps process-wide presentation state and routes screen events to registered listeners, treating
 * the last-added listener as the presentation on screen. Selection changes for plans,
 * presentations and select options switch to Dispatchers.Default and run under one shared mutex,
 * then act on a PresentationProperties instance. Purchases look up the plan to buy across all
 * stored products. Default options for a select come from preview settings or from a matching user
 * attribute. Handlers, the flow listener and fields such as purchaseResult are shared mutable
 * state that callers set and read directly.
 */
package io.fenteno.views.presentation

import android.app.Activity
import androidx.annotation.VisibleForTesting
import io.fenteno.common.ExecutableAction
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYCloseReason
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Select
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.views.toISO8601
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.CloseSource
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.views.FentenoView
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PLYPresentationViewController {

    /**
     * Holds a view whose state an action changed, paired with the state to put back;
     * resetToNormalState consumes it and removeListener clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan) -> Unit)? = null
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? =
        null
    var purchaseResult: PLYProductViewResult? = null
    var planToBuy: PLYPlan? = null
    var isChangingOrientation: Boolean = false
    var savedViewProperties: PLYPresentationProperties? = null
    var closeSource: CloseSource = CloseSource.SYSTEM
    /**
     * Serializes the three applySelectedFor methods; kotlinx Mutex is not reentrant, so taking it
     * again from inside a locked block would suspend forever.
     */
    val mutex = Mutex()

    /**
     * Ordered by registration; every forwarding method except hideProgress reaches only the last
     * element.
     */
    internal val listeners = mutableListOf<Listener>()

    interface Listener {
        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
        fun onWebCheckout(action: ExecutableAction)
        fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction)
        fun onRestore(action: ExecutableAction)
        fun onRefresh()
        fun selfClose(all: Boolean)
        fun hideProgress()
        fun onOpenPresentation()
        fun onOpenFlowStep()
        fun onOpenPlacement()
        fun onOpenExternalDeepLink(url: String)
        fun restoreState()
        fun onDisplayError(alertMessage: PLYAlertMessage)
        fun onContainersLoaded()
        fun onDefaultPlanLabelDisplayed()
        val activity: Activity?
    }

    /**
     * Held weakly so that this singleton does not keep the flow listener alive; Volatile makes a
     * new reference visible across threads.
     */
    @Volatile
    var flowListener: WeakReference<PLYFlowListener>? = null

    /**
     * Null when no listener is registered or the top listener has no properties.
     */
    val current: PresentationProperties?
        get() {
            return listeners.lastOrNull()?.properties()
        }

    /**
     * Duplicates are ignored, so re-adding an older listener does not move it to the top: after
     * adding A, B, then A again, B stays current.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun isCurrent(listener: Listener): Boolean {
        return listeners.lastOrNull() == listener
    }

    /**
     * Clears viewWithAction whichever listener is removed, not only the current one.
     */
    fun removeListener(listener: Listener) {
        viewWithAction = null
        listeners.remove(listener)
    }

    fun addContainer(containerView: ContainerView<*>, properties: PresentationProperties?) {
        properties?.addContainer(containerView)
    }

    internal val currentActivity: Activity?
        get() {
            return listeners.lastOrNull()?.activity
        }

    fun getFlowListener(): PLYFlowListener? = flowListener?.get()

    /**
     * Passing null clears the existing reference as well as dropping it.
     */
    fun setFlowListener(listener: PLYFlowListener?) {
        if (listener == null) {
            this.flowListener?.clear()
            this.flowListener = null
            return
        }

        this.flowListener = WeakReference(listener)
    }

    /**
     * Returns before taking the lock when the id is null, and acts on the current listener's
     * properties rather than on a passed-in instance.
     */
    suspend fun applySelectedForPlan(
        component: Component?,
        planVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Default) {
        planVendorId ?: return@withContext
        mutex.withLock {
            current?.applySelectedForPlan(component, planVendorId, reset)
        }
    }

    suspend fun applySelectedForPresentation(
        component: Component?,
        presentationVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Default) {
        presentationVendorId ?: return@withContext
        mutex.withLock {
            current?.applySelectedForPresentation(component, presentationVendorId, reset)
        }
    }

    /**
     * Takes the properties explicitly; with null properties the lock is still taken but nothing
     * changes.
     */
    suspend fun applySelectedForOptions(
        selectId: String?,
        options: List<String>?,
        isDefault: Boolean = false,
        properties: PresentationProperties? = null
    ): Unit = withContext(Dispatchers.Default) {
        mutex.withLock {
            properties?.applySelectedForOptions(selectId, options, isDefault)
        }
    }

    /**
     * Unlike the applySelectedFor methods, this and applyDimensionsConstraints run without the
     * mutex.
     */
    suspend fun restoreDefaultSelectionState(properties: PresentationProperties?): Unit =
        withContext(Dispatchers.Default) {
            properties?.restoreDefaultSelectionState()
        }

    suspend fun applyDimensionsConstraints(properties: PresentationProperties?): Unit =
        withContext(Dispatchers.Default) {
            properties?.applyDimensionsConstraints()
        }

    /**
     * When a view is saved, it is first set to normal and then to its saved state, and the save is
     * dropped; otherwise the default selection is restored in a coroutine, so this returns before
     * that work finishes.
     */
    fun resetToNormalState(properties: PresentationProperties?) {
        if (viewWithAction != null) {
            viewWithAction?.first?.updateState(ComponentState.normal)
            viewWithAction?.first?.updateState(viewWithAction?.second!!)
            viewWithAction = null
        } else {
            fentenoScope.launch(Dispatchers.Default) {
                restoreDefaultSelectionState(properties)
            }
        }
    }

    fun updateAllLabels(properties: PresentationProperties?) {
        properties?.containers?.forEach {
            it.updateLabels()
        }
    }

    fun setupFocus(properties: PresentationProperties?) {
        properties?.setupFocus()
    }

    suspend fun restoreState(properties: PresentationProperties?) {
        properties?.restoreState()
    }

    /**
     * Reports a CLOSE action with the given reason to paywallActionHandler with a no-op
     * completion, and does nothing when no handler is set.
     */
    internal fun sendDummyClose(
        closeReason: PLYCloseReason,
        properties: PresentationProperties?
    ) {
        paywallActionHandler?.invoke(
            PLYPresentationInfo(
                activity = currentActivity,
                contentId = PLYStoreManager.contentId,
                presentationVendorId = properties?.presentation?.vendorId,
                placementVendorId = properties?.presentation?.placementVendorId,
                audienceId = properties?.presentation?.audienceVendorId,
                abTestId = properties?.presentation?.abTestVendorId,
                abTestVariantId = properties?.presentation?.abTestVariantVendorId,
                campaignVendorId = properties?.presentation?.campaignVendorId
            ),
            PLYPresentationAction.CLOSE,
            PLYPresentationActionParameters(
                closeReason = closeReason
            )
        ) {}
    }

    /**
     * An explicit id wins over the selected plan: with planVendorId null and selectedPlanId
     * "annual", the first plan across all products with vendorId "annual" is returned. When no
     * plan matches, the top listener shows ProductNotFound and null is returned.
     */
    internal fun getPlanToPurchase(planVendorId: String?, properties: PresentationProperties?): PLYPlan? {
        val vendorId = planVendorId ?: properties?.selectedPlanId
        val plan = PLYManager.storage.products
            .flatMap { it.plans }
            .find { it.vendorId == vendorId }

        if (plan == null) {
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
        }

        return plan
    }

    suspend fun applyDefaultSelectedOptions(
        select: Select,
        presentation: PLYInternalPresentation,
        properties: PresentationProperties?
    ) {
        val options = getDefaultOptions(select, presentation)

        // Passes isDefault as true so the chosen options are applied as defaults.
        applySelectedForOptions(select.id, options, true, properties)
    }

    @VisibleForTesting
    internal suspend fun getDefaultOptions(
        select: Select,
        presentation: PLYInternalPresentation
    ): List<String>? = when (select.id) {
        "ply_intro_offer_eligibility" -> {
            // Preview mode uses its own intro-offer flag; otherwise eligibility is true when any
            // plan has an intro offer, and the single option is "true" or "false".
            val eligible = if (presentation.preview().enabled) {
                presentation.preview().introOffer
            } else {
                presentation.plans().any { it.offerType() == PLYOfferType.INTRO_OFFER }
            }
            listOf(eligible.toString())
        }

        else -> {
            // In preview mode user attributes are ignored and the select's default is used.
            if (presentation.preview().enabled) {
                select.default
            } else {
                // get userAttribute
                val key = select.userAttribute?.key ?: return select.default
                val value = Fenteno.userAttribute(key) ?: return select.default
                val values = when (select.userAttribute?.type) {
                    PLYUserAttributeType.STRING -> {
                        listOf(value.toString())
                    }

                    PLYUserAttributeType.BOOLEAN -> {
                        listOf(value.toString())
                    }

                    PLYUserAttributeType.DATE -> {
                        // A Date value is formatted as ISO 8601; any other value falls back to its
                        // toString.
                        val date = value as? Date
                        listOf(date?.toISO8601() ?: value.toString())
                    }

                    PLYUserAttributeType.INT -> {
                        listOf(value.toString())
                    }

                    PLYUserAttributeType.FLOAT -> {
                        listOf(value.toString())
                    }

                    // A value that is not an Array gives an empty list, which ends in the default
                    // below.
                    PLYUserAttributeType.STRING_ARRAY -> {
                        (value as? Array<*>)?.map { it.toString() } ?: emptyList()
                    }

                    PLYUserAttributeType.INT_ARRAY -> {
                        (value as? Array<*>)?.map { it.toString() } ?: emptyList()
                    }

                    PLYUserAttributeType.FLOAT_ARRAY -> {
                        (value as? Array<*>)?.map { it.toString() } ?: emptyList()
                    }

                    PLYUserAttributeType.BOOLEAN_ARRAY -> {
                        (value as? Array<*>)?.map { it.toString() } ?: emptyList()
                    }

                    else -> {
                        // An unknown or null attribute type matches nothing and so also ends in
                        // the default.
                        emptyList()
                    }
                }
                // Maps attribute values to option ids by value: with value "gold" and options (id
                // a, value gold) and (id b, value silver) the result is ["a"]. With no match the
                // default is used.
                val options = select.options
                    ?.filter { it.value in values }
                    ?.mapNotNull { it.id }
                    ?.takeIf { it.isNotEmpty() }
                    ?: select.default
                options
            }
        }
    }

    /* ---------------------------- Listener Actions ---------------------------- */
    internal fun selfClose(all: Boolean = false) {
        // Only the top presentation is asked to close; all is passed through for that listener to
        // handle.
        listeners.lastOrNull()?.selfClose(all)
    }

    internal fun refreshScreen() {
        listeners.lastOrNull()?.onRefresh()
    }

    internal fun hideProgress() {
        // Sent to every listener, so a progress indicator is hidden on covered presentations too.
        listeners.forEach { it.hideProgress() }
    }

    internal fun onWebCheckout(action: ExecutableAction) {
        listeners.lastOrNull()?.onWebCheckout(action)
    }

    internal fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        listeners.lastOrNull()?.onPurchase(plan = plan, offer = offer, action = action)
    }

    internal fun restore(action: ExecutableAction) {
        listeners.lastOrNull()?.onRestore(action)
    }

    internal fun notifyOpenPresentation() {
        listeners.lastOrNull()?.onOpenPresentation()
    }

    internal fun notifyOpenPlacement() {
        listeners.lastOrNull()?.onOpenPlacement()
    }

    internal fun onNextFlowStepRequested(actionId: String?, isConditional: Boolean, transition: PLYTransition?) {
        // The top listener is told first, then the flow listener, if one is still referenced,
        // receives the step request with its transition.
        listeners.lastOrNull()?.onOpenFlowStep()
        getFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }
}
