package io.fenteno.views.flows

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase.Loaded as PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Flow
import io.fenteno.models.Presentation as PLYInternalPresentation
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.CloseSource
import kotlinx.coroutines.CompletableDeferred
import java.util.Collections
import java.util.UUID

/**
 * PLYFlowManager
 *
 * Holds runtime state for Flow-enabled presentations. This manager is responsible for:
 * - Tracking the current Flow and the queue of visited steps
 * - Caching the presentations loaded for each step
 * - Providing step navigation helpers (pop step, pause, stop)
 */
internal object PLYFlowManager {

    // Key used to store unique steps inside the FlowManager cache. It includes the flow, step and action ids and the version
    private data class StepActionKey(
        val flowId: String,
        val stepId: String,
        val actionId: String?,
        val version: String
    )

    /**
     * Read-only view over _queue that shows later changes. Mutate through _queue only.
     */
    val queue: List<PLYPresentation> get() = Collections.unmodifiableList(_queue)

    var fromActionId: String? = null

    var transitionType: String? = null

    /**
     * Indicates if a flow is currently running
     */
    var isRunning: Boolean = false

    /**
     * The getter is synchronized to match the synchronized methods below. The setter is private,
     * so the value only changes through them.
     */
    @get:Synchronized
    var presentationLoadedDeferred: CompletableDeferred<PLYPresentation>? = null
        private set

    var sessionId: UUID? = null

    /**
     * version is part of the key, so a new version of a step misses older cached entries.
     */
    private var cachedPresentations = mutableMapOf<StepActionKey, PLYInternalPresentation>()

    private val _queue = mutableListOf<PLYPresentation>()

    private var currentFlow: Flow? = null
    private var isPaused = false

    internal var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null

    /**
     * Keep a reference to the currently displayed Flow object
     */
    internal var currentDisplayedFlow: Flow? = null

    internal var customScreenProvider: PLYCustomScreenProvider? = null

    /**
     * Update the FlowManager with the latest presentation.
     *
     * If the presentation doesn't contain a Flow, the flow is paused.
     * Otherwise:
     * - Push the presentation to the queue (when [addToQueue] is true)
     * - Mark flow as running (start session if needed)
     */
    fun update(presentation: PLYPresentation, addToQueue: Boolean = true) {
        PLYLogger.internalLog("Updating flowManager with presentation: ${presentation.screenId}, flow: ${presentation.flow}")

        // A presentation without a flow pauses but keeps the queue, cache and sessionId. Only
        // stop() clears them.
        if (presentation.flow == null) {
            pause()
            return
        }

        // Set even when addToQueue is false, so popLastStep restores the previous step's flow.
        currentFlow = presentation.flow

        if (addToQueue) {
            _queue.add(presentation)
        }

        if (!isRunning) {
            PLYLogger.internalLog("Flow was not running, starting flow...")
            isRunning = true
            isPaused = false

            // A pause keeps sessionId, so resuming reuses the same session until stop() clears it.
            if (sessionId == null) {
                sessionId = UUID.randomUUID()
            }
        }

        // Called on every update, including pops and already-running flows.
        PLYPresentationManager.sessionStarted(presentation)

        PLYLogger.internalLog("Flow presentations queue (${queue.size}): ${queue.joinToString { it.screenId.toString() }}")
    }

    @Synchronized
    fun setPresentationDeferred(deferred: CompletableDeferred<PLYPresentation>) {
        // Only one pending deferred at a time. The replaced one is cancelled so its waiters do not
        // hang.
        presentationLoadedDeferred?.cancel()
        presentationLoadedDeferred = deferred
    }

    @Synchronized
    fun cancelPresentationDeferred() {
        presentationLoadedDeferred?.cancel()
        presentationLoadedDeferred = null
    }

    @Synchronized
    fun notifyPresentationLoaded(presentation: PLYPresentation) {
        PLYLogger.internalLog("Presentation loaded: ${presentation.screenId}")
        // Cleared after completing, so later notifications do nothing until a new deferred is set.
        presentationLoadedDeferred?.complete(presentation)
        presentationLoadedDeferred = null
    }

    @Synchronized
    fun notifyPresentationLoadFailed(error: Throwable) {
        PLYLogger.internalLog("Presentation load failed: ${error.message}")
        presentationLoadedDeferred?.completeExceptionally(error)
        presentationLoadedDeferred = null
    }

    fun stop() {
        // Captured before the queue is cleared, so the close event carries the last step.
        val currentPresentation = _queue.lastOrNull()

        // A paused flow also returns here, leaving its queue and cache in place.
        if (!isRunning) {
            PLYLogger.internalLog("Not a running flow, nothing to stop.")
            return
        }

        PLYPresentationManager.sendResultCallback(closeCallback)
        // Cleared so the result is delivered once per flow.
        closeCallback = null

        PLYLogger.internalLog("Flow hard stop, clearing flow cache and queue...")
        currentPresentation?.let { PLYEventManager.newEvent(PLYEvent.PresentationClosed(it)) }

        pause()

        cachedPresentations.clear()
        _queue.clear()
        sessionId = null
        fromActionId = null
        transitionType = null

        cancelPresentationDeferred()

        PLYPresentationManager.sessionClosed()
    }

    /**
     * Pause the flow
     * - Mark flow as not running (isRunning == false)
     */
    fun pause() {
        PLYLogger.internalLog("Flow paused")

        // The queue, cache and sessionId are left intact.
        isPaused = true
        isRunning = false
    }

    /**
     * Pop the last step from the FlowManager queue.
     * - Remove the last presentation of the queue
     * - Update the flow with the previous presentation, if any
     */
    fun popLastStep(): Boolean {
        // Example: [A, B] becomes [A], then update(A) returns true. [A] becomes [] and returns
        // false.
        if (queue.isNotEmpty()) {
            _queue.removeAt(_queue.lastIndex)
        }
        val previousPresentation = _queue.lastOrNull() ?: return false
        // false so the previous step is not pushed a second time.
        update(previousPresentation, false)
        return true
    }

    /**
     * Removes the [count] last steps (a container and the steps pushed inside it) and syncs the
     * flow with the step now on top, if any.
     */
    fun popSteps(count: Int) {
        repeat(count) {
            if (_queue.isNotEmpty()) _queue.removeAt(_queue.lastIndex)
        }
        _queue.lastOrNull()?.let { update(it, false) }
    }

    fun getStepFromCache(flowId: String, stepId: String, actionId: String?, version: String): PLYInternalPresentation? {
        return cachedPresentations[StepActionKey(flowId, stepId, actionId, version)]
    }

    fun addToCache(presentation: PLYInternalPresentation, flowId: String?, stepId: String?, actionId: String?, version: String?) {
        // Entries with a null flowId, stepId or version are never cached. A null actionId is a
        // valid key part.
        if (flowId != null && stepId != null && version != null) {
            val key = StepActionKey(flowId, stepId, actionId, version)
            cachedPresentations[key] = presentation
        }
    }

    /**
     * Markers for currently running and displayed flow
     */
    fun getRunningFlow(): Flow? = if (isRunning) currentFlow else null
    fun flowDisplayed(flow: Flow?) { currentDisplayedFlow = flow }
    fun flowRemoved(flow: Flow?) {
        // Matched by id, and only when the removed flow is the displayed one.
        if (flow != null && currentDisplayedFlow?.id == flow.id) {
            currentDisplayedFlow = null
            PLYPresentationViewController.closeSource = CloseSource.SYSTEM
        }
    }

    fun requestCustomScreen(containerViewId: Int, presentation: PLYPresentation, flowListener: PLYFlowListener?) {
        // The listener is called even when no custom screen is returned.
        val customScreen: PLYCustomScreen? = customScreenProvider?.onCustomScreenRequested(presentation)
        if (customScreen == null) {
            PLYLogger.log("No custom screen provided for presentation: ${presentation.screenId}", null, LogLevel.WARN)
        }
        flowListener?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }
}
