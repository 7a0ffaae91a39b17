/*
 * Coordinates the presentation screens that are currently shown: a stack of Listener objects whose
 * last entry is treated as the current screen, a registry of action interceptors keyed by action
 * class, a pending outcome that several callers merge into and one caller consumes, and a saved
 * view request that only its owning view may claim within a ten-second window. Purchase, restore,
 * refresh, close and flow-step calls are forwarded to the top listener. Selection updates switch
 * to Dispatchers.Default and delegate to the package-level functions of the same names. The
 * saved-request setter, the consume method and a delayed job in fentenoScope share the request,
 * its time mark and a generation counter.
 */
package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import androidx.annotation.VisibleForTesting
import io.fenteno.common.ExecutableAction
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.views.presentation.models.CloseSource
import io.fenteno.views.presentation.models.Component
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.Presentation
import io.fenteno.models.Select
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.containers.ContainerView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.views.FentenoView
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A singleton, so all of its state is shared across every presentation and lives as long as the
 * process.
 */
internal object PLYPresentationViewController {
    /**
     * A view paired with the ComponentState it should return to; resetToNormalState replays it and
     * removeListener clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    var defaultCallbackDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /**
     * At most one interceptor per action class, and lookups match the exact class key, so an
     * interceptor registered for a parent type is not found for a subclass instance.
     */
    private val actionInterceptors = ConcurrentHashMap<KClass<out PLYPresentationAction>, suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult>()

    fun registerInterceptor(
        actionType: KClass<out PLYPresentationAction>,
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult
    ) {
        // OpenFlowStep is refused here, so getInterceptor always returns null for it.
        if (actionType == PLYPresentationAction.OpenFlowStep::class) {
            PLYLogger.e("OpenFlowStep is an internal action and cannot be intercepted. Ignoring.")
            return
        }
        // put returns the replaced lambda, so a non-null result means an earlier registration was
        // silently overwritten.
        val previous = actionInterceptors.put(actionType, interceptor)
        if (previous != null) {
            PLYLogger.w("Interceptor for ${actionType.simpleName} replaced. Only one interceptor per action is allowed.")
        }
    }

    fun removeInterceptor(actionType: KClass<out PLYPresentationAction>) {
        actionInterceptors.remove(actionType)
    }

    fun removeAllInterceptors() {
        actionInterceptors.clear()
    }

    /**
     * Returns the interceptor registered for the runtime class of [action], or null.
     * Uses ConcurrentHashMap.get() - no lock contention.
     */
    fun getInterceptor(action: PLYPresentationAction): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? {
        // Keys on the runtime class, e.g. a Close instance finds the lambda registered under
        // PLYPresentationAction.Close::class.
        return actionInterceptors[action::class]
    }

    /**
     * Returns the interceptor for a given action class, or null.
     */
    fun getInterceptor(actionType: KClass<out PLYPresentationAction>): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? {
        return actionInterceptors[actionType]
    }

    /**
     * Returns a copy, so later register or remove calls do not change a set that has already been
     * returned.
     */
    fun interceptedActions(): Set<KClass<out PLYPresentationAction>> {
        return actionInterceptors.keys.toSet()
    }

    /**
     * Held in an AtomicReference so concurrent updateOutcome calls each merge into the latest
     * value instead of overwriting one another.
     */
    private val pendingOutcomeRef = AtomicReference<PLYPresentationOutcome?>(null)

    val pendingOutcome: PLYPresentationOutcome?
        get() = pendingOutcomeRef.get()

    /**
     * Merges [update] into the pending outcome: every non-null field of [update] replaces the pending one.
     */
    @SuppressLint("NewApi")
    fun updateOutcome(update: PLYPresentationOutcome) {
        // updateAndGet only exists from API 24, hence the NewApi suppression and the manual loop
        // below for older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pendingOutcomeRef.updateAndGet { current ->
                val base = current ?: PLYPresentationOutcome()
                // A null field in the update cannot clear a pending value; e.g. pending {plan=A}
                // merged with {closeReason=R} gives {plan=A, closeReason=R}.
                base.copy(
                    presentation = update.presentation ?: base.presentation,
                    purchaseResult = update.purchaseResult ?: base.purchaseResult,
                    plan = update.plan ?: base.plan,
                    closeReason = update.closeReason ?: base.closeReason,
                )
            }
        } else {
            // Compare-and-set retry loop: if another thread changed the reference between get and
            // compareAndSet, the merge is recomputed from the newer value.
            while (true) {
                val current = pendingOutcomeRef.get()
                val base = current ?: PLYPresentationOutcome()
                val merged = base.copy(
                    presentation = update.presentation ?: base.presentation,
                    purchaseResult = update.purchaseResult ?: base.purchaseResult,
                    plan = update.plan ?: base.plan,
                    closeReason = update.closeReason ?: base.closeReason,
                )
                if (pendingOutcomeRef.compareAndSet(current, merged)) break
            }
        }
    }

    /**
     * getAndSet returns and clears in one atomic step, so only one caller ever receives a given
     * outcome.
     */
    fun consumeOutcome(): PLYPresentationOutcome? {
        return pendingOutcomeRef.getAndSet(null)
    }

    fun clearOutcome() {
        pendingOutcomeRef.set(null)
    }

    /**
     * Returns the request the calling view should use: the saved one only when its viewToken
     * matches and it is at most savedViewRequestTtl old, otherwise the caller's own. Example:
     * saved with token T 4 s ago and the caller passes token T, so the saved request is returned
     * and cleared; at 12 s it is dropped and the caller's own request is returned.
     */
    fun consumeSavedViewRequest(ownRequest: PLYPresentationRequest?): PLYPresentationRequest? {
        val saved = savedViewRequest ?: return ownRequest

        // A null time mark skips the ownership window and falls through to the drop path below.
        val armedFor = savedViewRequestArmedAt?.elapsedNow()
        if (armedFor != null && armedFor <= savedViewRequestTtl) {
            // Within its window, only the view that saved the request may consume it.
            return when {
                ownRequest == null ->
                    // The saved request stays put for the view it belongs to.
                    null
                saved.viewToken != ownRequest.viewToken -> {
                    PLYLogger.d(
                        "Ignoring a saved view request owned by another view " +
                            "(saved=${describe(saved)}, own=${describe(ownRequest)})",
                    )
                    ownRequest
                }
                else -> {
                    savedViewRequest = null
                    saved
                }
            }
        }

        // Reached when the window has passed or no time mark is set; assigning null through the
        // setter also cancels the pending expiry job.
        PLYLogger.d("Dropping a saved view request armed $armedFor ago, its view never came back")
        savedViewRequest = null
        return ownRequest
    }

    private fun describe(request: PLYPresentationRequest): String =
        "presentation=${request.presentationId}, placement=${request.placementId}, viewToken=${request.viewToken}"

    /**
     * Ordered by addListener; the last element is the current screen that most forwarding methods
     * target.
     */
    internal val listeners: MutableList<Listener> = mutableListOf()
    /**
     * Held weakly so the controller does not keep the flow listener alive; getFlowListener returns
     * null once it has been collected.
     */
    @Volatile
    private var flowListener: WeakReference<PLYFlowListener>? = null

    fun getFlowListener(): PLYFlowListener? = flowListener?.get()

    fun setFlowListener(listener: PLYFlowListener?) {
        if (listener == null) {
            flowListener?.clear()
            flowListener = null
        } else {
            flowListener = WeakReference(listener)
        }
    }

    /**
     * Ignores duplicates, so re-adding a listener does not move it to the top of the stack.
     */
    fun addListener(listener: Listener) {
        if (!PLYPresentationViewController.listeners.contains(listener)) {
            PLYPresentationViewController.listeners.add(listener)
        }
    }

    /**
     * True only for the last-added listener that is still registered.
     */
    fun isCurrent(listener: Listener): Boolean {
        return PLYPresentationViewController.listeners.lastOrNull() == listener
    }

    val current: PresentationProperties? get() {
        return listeners.lastOrNull()?.properties()
    }

    /**
     * Also drops any pending viewWithAction, so a later resetToNormalState does not touch a view
     * from the removed screen.
     */
    fun removeListener(listener: Listener) {
        viewWithAction = null
        PLYPresentationViewController.listeners.remove(listener)
    }

    fun addContainer(
        containerView: ContainerView<*>,
        properties: PresentationProperties?
    ) {
        properties?.addContainer(containerView)
    }

    /**
     * Runs on Dispatchers.Default and suspends until the package-level function finishes; note the
     * argument order differs from this method's.
     */
    suspend fun applySelectedForPlan(
        component: Component?,
        planVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Default) {
        io.fenteno.views.presentation.applySelectedForPlan(planVendorId, component, reset)
    }

    suspend fun applySelectedForPresentation(
        component: Component?,
        presentationVendorId: String?,
        reset: Boolean = false
    ): Unit = withContext(Dispatchers.Default) {
        io.fenteno.views.presentation.applySelectedForPresentation(presentationVendorId, component, reset)
    }

    suspend fun applySelectedForOptions(
        selectId: String?,
        options: List<String>?,
        isDefault: Boolean = false,
        properties: PresentationProperties? = null
    ): Unit = withContext(Dispatchers.Default) {
        io.fenteno.views.presentation.applySelectedForOptions(selectId, properties, options, isDefault)
    }

    /**
     * Taken under mutex, so overlapping default-selection restores run one after another.
     */
    suspend fun restoreDefaultSelectionState(
        properties: PresentationProperties?
    ): Unit = withContext(Dispatchers.Default) {
        mutex.withLock { properties?.restoreDefaultSelectionState() }
    }

    suspend fun applyDimensionsConstraints(properties: PresentationProperties?): Unit =
        withContext(Dispatchers.Default) {
            io.fenteno.views.presentation.applyDimensionsConstraints(properties)
        }

    fun resetToNormalState(
        properties: PresentationProperties?
    ) {
        // let returns Unit here, which is non-null, so the elvis branch runs only when no
        // viewWithAction is set; the view is first forced to normal and then set back to its saved
        // state.
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            viewWithAction = null
        } ?: fentenoScope.launch(Dispatchers.Default) {
            restoreDefaultSelectionState(properties)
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
     * Does nothing unless a Close interceptor is registered; otherwise it launches the
     * three-argument overload with that interceptor in fentenoScope and returns at once.
     */
    internal fun sendDummyClose(
        closeReason: PLYCloseReason,
        properties: PresentationProperties?
    ) {
        val interceptor = getInterceptor(PLYPresentationAction.Close::class) ?: return
        fentenoScope.launch {
            sendDummyClose(properties, interceptor, closeReason)
        }
    }

    internal fun getPlanToPurchase(planVendorId: String?, properties: PresentationProperties?): PLYPlan? {
        // An explicit vendor id takes precedence over the presentation's selected plan.
        val planId = planVendorId ?: properties?.selectedPlanId

        // Searches the plans of every product and takes the first with a matching vendorId.
        val plan = PLYManager.products
            .flatMap { it.plans }
            .firstOrNull { it.vendorId == planId }

        // With no match, the error is shown through the top listener only, and callers get null.
        if (plan == null) {
            listeners.lastOrNull()
                ?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            return null
        }

        return plan
    }

    suspend fun applyDefaultSelectedOptions(
        select: Select,
        presentation: Presentation,
        properties: PresentationProperties?
    ) {
        applySelectedForOptions(
            select.id.orEmpty(),
            getDefaultOptions(select, presentation),
            true,
            properties,
        )
    }

    @VisibleForTesting
    internal suspend fun getDefaultOptions(
        select: Select,
        presentation: Presentation
    ): List<String> {
        // This select id is answered with a single "true" or "false": the preview flag in preview
        // mode, otherwise whether any plan's offer type is INTRO_OFFER.
        if (select.id == "ply_intro_offer_eligibility") {
            return if (presentation.preview().enabled) {
                listOf(presentation.preview().introOffer.toString())
            } else {
                val isEligibleToIntroOffer = presentation.plans().any {
                    it.offerType() == PLYOfferType.INTRO_OFFER
                }
                listOf(isEligibleToIntroOffer.toString())
            }
        }

        // Preview mode ignores user attributes and uses the configured default.
        return if (presentation.preview().enabled) {
            select.default.orEmpty()
        } else {
            // A missing key or a null attribute value returns the default immediately.
            val userAttributeValue = select.userAttribute?.key
                ?.let { Fenteno.userAttribute(it) }
                ?: return select.default.orEmpty()

            // Converts the attribute into strings to compare with option values; e.g. a
            // STRING_ARRAY value of ["gold", "vip"] with options (a, "gold") and (b, "silver")
            // selects ["a"].
            val arrayValues = when(select.userAttribute?.type) {
                PLYUserAttributeType.STRING,
                PLYUserAttributeType.BOOLEAN,
                PLYUserAttributeType.INT,
                PLYUserAttributeType.FLOAT -> {
                    listOf(userAttributeValue.toString())
                }
                // A Date value is formatted with DateUtils.toISO8601; any other value falls back
                // to toString.
                PLYUserAttributeType.DATE -> {
                    listOf(
                        (userAttributeValue as? Date)?.let { date ->
                            DateUtils.toISO8601(date)
                        } ?: userAttributeValue.toString()
                    )
                }
                // A value that is not an Array yields an empty list, which ends in the default.
                PLYUserAttributeType.STRING_ARRAY,
                PLYUserAttributeType.INT_ARRAY,
                PLYUserAttributeType.FLOAT_ARRAY,
                PLYUserAttributeType.BOOLEAN_ARRAY -> {
                    (userAttributeValue as? Array<*>)
                        ?.map { it.toString() } ?: emptyList()
                }
                else -> {
                    emptyList()
                }
            }

            // An empty match list falls back to the default instead of selecting nothing.
            select.options
                ?.filter { option ->
                    arrayValues.contains(option.value)
                }
                ?.mapNotNull { it.id }
                ?.takeIf { it.isNotEmpty() }
                ?: select.default.orEmpty()
        }
    }

    /**
     * The members below forward to the top listener and do nothing when no listener is registered.
     */
    internal val currentActivity: Activity? get() {
        return listeners.lastOrNull()?.activity
    }

    internal fun selfClose(all: Boolean = false) {
        listeners.lastOrNull()?.selfClose(all)
    }

    internal fun refreshScreen() {
        listeners.lastOrNull()?.onRefresh()
    }

    /**
     * Unlike the neighbouring methods, this reaches every registered listener, not just the top
     * one.
     */
    internal fun hideProgress() {
        listeners.forEach { it.hideProgress() }
    }

    internal fun onWebCheckout(action: ExecutableAction) {
        listeners.lastOrNull()?.onWebCheckout(action)
    }

    internal fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        listeners.lastOrNull()?.onPurchase(plan, offer, action)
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

    /**
     * The top listener is told first, then the flow listener if it has not been collected.
     */
    internal fun onNextFlowStepRequested(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        listeners.lastOrNull()?.onOpenFlowStep()
        getFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }

    /**
     * When [savedViewRequest] was last set, or null when no request is saved.
     */
    @VisibleForTesting
    internal var savedViewRequestArmedAt: TimeMark? = null

    /**
     * Cancelled by the savedViewRequest setter whenever a new value is assigned.
     */
    private var savedViewRequestExpiryJob: Job? = null

    /** Incremented on every change of [savedViewRequest], so an expiry job armed for an earlier request does nothing. */
    private var savedViewRequestExpiryGeneration: Long = 0

    /**
     * Both the ownership window in consumeSavedViewRequest and the delay of the expiry job use
     * this value.
     */
    private val savedViewRequestTtl: Duration = 10.toDuration(DurationUnit.SECONDS)

    var isChangingOrientation = false

    /**
     * Starts as SYSTEM; the controller never resets it, so it keeps the last assigned value.
     */
    var closeSource: CloseSource = CloseSource.SYSTEM

    /**
     * Shared across all presentations.
     */
    val mutex = Mutex()

    /**
     * A saved view request.
     *
     * Setting it arms an expiry check after [savedViewRequestTtl]: if the same request is still saved by then,
     * it is dropped.
     */
    var savedViewRequest: PLYPresentationRequest?
        get() = internalSavedViewRequest
        set(value) {
            // Any change, including setting null, first cancels the old expiry job, so at most one
            // job is pending.
            savedViewRequestExpiryJob?.cancel()
            savedViewRequestExpiryJob = null
            savedViewRequestExpiryGeneration++
            internalSavedViewRequest = value

            if (value == null) {
                savedViewRequestArmedAt = null
            } else {
                // A monotonic mark, so the age measured in consumeSavedViewRequest is not affected
                // by changes to the wall clock.
                savedViewRequestArmedAt = TimeSource.Monotonic.markNow()

                val requestViewToken = value.viewToken
                val generation = savedViewRequestExpiryGeneration
                // The job runs in fentenoScope, so expiry still happens if no view ever reads
                // the request again.
                savedViewRequestExpiryJob = fentenoScope.launch {
                    delay(savedViewRequestTtl)

                    val current = internalSavedViewRequest
                    // Both checks are needed: the token alone would match a newer request from the
                    // same view, while the generation alone would not catch a value changed
                    // without a new job. Example: A set at 0 s (generation 1) and B at 3 s
                    // (generation 2), so A's job does nothing and B expires at 13 s unless
                    // consumed.
                    if (current?.viewToken == requestViewToken && generation == savedViewRequestExpiryGeneration) {
                        internalSavedViewRequest = null
                        savedViewRequestArmedAt = null
                        savedViewRequestExpiryJob = null
                    }
                }
            }
        }

    /**
     * Backing storage for savedViewRequest; the expiry job writes it directly so that it does not
     * rearm itself.
     */
    private var internalSavedViewRequest: PLYPresentationRequest? = null

    /**
     * Implemented by each presentation screen registered through addListener; the controller
     * mostly calls the last registered one.
     */
    interface Listener {
        fun presentation(): Presentation?
        fun properties(): PresentationProperties?
        val activity: Activity?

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
    }
}
