/*
 * Models a presentation in three sealed stages. A Builder collects ids, button flags, colors and
 * callbacks, and build() turns it into a Prepared. Displaying a Prepared first calls
 * PLYPresentationPreloader.fetchAndLoad to get a Loaded, then hands that Loaded to
 * PLYPresentationDisplayController. Each stage owns a MutableStateFlow of PLYPresentationState and
 * exposes it read-only. Display requests on one instance are serialized by a per-instance mutex
 * and run on fentenoScope. Any failure becomes a PLYError, which is emitted as an Error state and
 * reported to onPresented and to the display callback.
 */
package io.fenteno.ext.presentation

import android.content.Context
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.views.presentation.models.Action
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.managers.presentation.closeAllScreens
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.PreviewInfo
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Base class for [Builder], [Prepared] and [Loaded].
 */
public sealed class PLYPresentationBase(
    public open val placementId: String? = null,
    public open val screenId: String? = null,
    public open val contentId: String? = null,
) : Parcelable {

    public abstract var onPresented: ((Loaded?, PLYError?) -> Unit)?
    public abstract var onCloseRequested: (() -> Unit)?
    public abstract var onDismissed: ((PLYPresentationOutcome) -> Unit)?

    @get:ColorInt
    public abstract var userBackgroundColor: Int?

    @get:ColorInt
    public abstract var userProgressColor: Int?

    public abstract var displayCloseButton: Boolean
    /**
     * Both button flags are constructor parameters in every subclass, so unlike the colors and
     * callbacks they survive parceling.
     */
    public abstract var displayBackButton: Boolean

    /**
     * Read-only view for observers. Each subclass backs it with its own mutableState, which starts
     * as Idle for Builder and Prepared and as Loaded for Loaded.
     */
    public abstract val state: StateFlow<PLYPresentationState>
    /**
     * Only this class and code in the same module write here, through emitState and
     * emitLoadedIfNotAdvanced.
     */
    internal abstract val mutableState: MutableStateFlow<PLYPresentationState>

    /**
     * Not parceled, so an instance restored from a Parcel has this back at null.
     */
    @IgnoredOnParcel
    internal var cachedRequestId: String? = null

    // Serializes concurrent display requests on the same presentation.
    @IgnoredOnParcel
    private val displayMutex = Mutex()

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * Overwrites the state unconditionally, with no check of the current value, so callers are
     * responsible for valid transitions.
     */
    internal fun emitState(state: PLYPresentationState) {
        this.mutableState.value = state
    }

    /**
     * Moves only Idle or Loading to Loaded. Any other state, such as Error or Dismissed, is kept,
     * so a load that finishes late cannot roll that state back.
     */
    internal fun emitLoadedIfNotAdvanced() {
        val current = mutableState.value
        if (current == PLYPresentationState.Idle || current == PLYPresentationState.Loading) {
            mutableState.value = PLYPresentationState.Loaded
        }
    }

    /**
     * Display rules:
     *  - [Loaded]   → show directly.
     *  - [Prepared] → fetchAndLoad(), then display.
     *  - [Builder]  → fails, it has to be built first.
     */
    internal suspend fun displayInternal(context: Context, transition: PLYTransition? = null) {
        // A second display call on the same instance suspends here until the first one returns or
        // throws. withLock releases the lock on exceptions too, so a failed display does not block
        // later ones. The mutex is per instance, so a copy() gets its own.
        displayMutex.withLock {
            // Resolves to the Loaded that will actually be shown: a Loaded is used as is, and a
            // Prepared is fetched first. A Builder throws a PLYError, which dispatchDisplay
            // catches and reports like any other failure.
            val self = when (this) {
                is Loaded -> this
                is Prepared -> PLYPresentationPreloader.fetchAndLoad(this)
                is Builder -> throw PLYError.Unknown(IllegalStateException("Cannot display an unbuilt presentation"))
            }
            // A Loaded without its own request is displayed with a default PLYPresentationRequest.
            val resolvedRequest = self.request ?: PLYPresentationRequest()

            // The display controller reports failure as false rather than throwing, so the error
            // is raised below.
            val displayed = self.displayFlowInternal(context, resolvedRequest, transition)
            if (!displayed) {
                val error = PLYError.Unknown(IllegalStateException("No context available to display presentation"))
                self.emitState(PLYPresentationState.Error(error))
                // For a Prepared, self is the separate Loaded returned by the fetch, so the Error
                // is emitted on both objects and observers of either flow see it. The identity
                // check avoids emitting twice when this is already the Loaded.
                if (this !== self) {
                    emitState(PLYPresentationState.Error(error))
                }
                // Throwing inside withLock still releases the mutex. dispatchDisplay catches the
                // error and turns it into callbacks.
                throw error
            }
        }
    }

    /**
     * Fire-and-forget: returns as soon as the coroutine is launched, and the outcome arrives only
     * through state, onPresented and the callback.
     */
    internal fun dispatchDisplay(
        context: Context,
        transition: PLYTransition? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
    ) {
        // A non-null callback also becomes onDismissed, replacing any handler set on the builder.
        // A null callback leaves the existing onDismissed in place.
        if (callback != null) {
            if (this.onDismissed != null) {
                PLYLogger.d("display(callback) is replacing the builder-set onDismissed callback")
            }
            this.onDismissed = callback
        }
        // The launched Job is not kept, so callers cannot cancel this display through it.
        fentenoScope.launch {
            try {
                displayInternal(context, transition)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Every other throwable is normalized to a PLYError, emitted as the Error state,
                // passed to onPresented with a null presentation, and logged.
                val error = e.toPLYError()
                emitState(PLYPresentationState.Error(error))
                onPresented?.invoke(null, error)
                PLYLogger.e("display() failed: ${e.message}", e)
                // The outcome carries this instance only when it is a Loaded. For example, a
                // Prepared whose fetch fails reports an outcome with a null presentation and the
                // error.
                callback?.invoke(
                    PLYPresentationOutcome(
                        this@PLYPresentationBase as? Loaded,
                        null,
                        null,
                        error = error,
                    ),
                )
            }
        }
    }

    @Parcelize
    public class Builder(
        override var placementId: String? = null,
        override var screenId: String? = null,
        override var contentId: String? = null,
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        /**
         * Volatile because callbacks may be set on one thread and read from the coroutine launched
         * in fentenoScope.
         */
        @Volatile
        @IgnoredOnParcel
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userBackgroundColor: Int? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userProgressColor: Int? = null

        /**
         * Not settable through the public fluent methods; build() passes it to Prepared as a
         * constructor argument.
         */
        @Volatile
        @IgnoredOnParcel
        internal var template: String? = null

        /**
         * A Builder's state starts Idle, and nothing in Builder changes it.
         */
        @IgnoredOnParcel
        override val mutableState = MutableStateFlow<PLYPresentationState>(PLYPresentationState.Idle)

        @IgnoredOnParcel
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        /**
         * Each fluent setter mutates this same Builder and returns it, so chained calls all
         * configure one object.
         */
        public fun placementId(id: String): Builder = apply { placementId = id }

        public fun screenId(id: String): Builder = apply { screenId = id }

        /**
         * Unlike placementId and screenId, this setter accepts null so a content id can be
         * cleared.
         */
        public fun contentId(id: String?): Builder = apply { contentId = id }

        public fun backgroundColor(@ColorInt color: Int): Builder = apply { userBackgroundColor = color }

        public fun progressColor(@ColorInt color: Int): Builder = apply { userProgressColor = color }

        public fun displayCloseButton(show: Boolean): Builder = apply { displayCloseButton = show }

        public fun displayBackButton(show: Boolean): Builder = apply { displayBackButton = show }

        /**
         * The handler setters accept null so a previously set callback can be removed.
         */
        public fun onPresented(handler: ((Loaded?, PLYError?) -> Unit)?): Builder = apply { onPresented = handler }

        public fun onCloseRequested(handler: (() -> Unit)?): Builder = apply { onCloseRequested = handler }

        public fun onDismissed(handler: ((PLYPresentationOutcome) -> Unit)?): Builder = apply { onDismissed = handler }

        /**
         * Creates a [Prepared] presentation; blank ids are dropped.
         */
        public fun build(): Prepared {
            // Blank ids become null after trimming: "  " becomes null and " home " becomes "home".
            // The Builder's own fields are left untrimmed.
            val trimmedPlacementId = placementId?.trim()?.ifEmpty { null }
            val trimmedScreenId = screenId?.trim()?.ifEmpty { null }
            val trimmedContentId = contentId?.trim()?.ifEmpty { null }
            // Each call creates a new Prepared with a fresh Idle state. Callbacks and colors are
            // not constructor parameters, so they are copied after construction.
            return Prepared(
                trimmedPlacementId,
                trimmedScreenId,
                trimmedContentId,
                displayCloseButton,
                displayBackButton,
                template,
            ).apply {
                // These handlers are shared by reference, so the Builder and the Prepared invoke
                // the same lambdas.
                onPresented = this@Builder.onPresented
                onCloseRequested = this@Builder.onCloseRequested
                onDismissed = this@Builder.onDismissed
                userBackgroundColor = this@Builder.userBackgroundColor
                userProgressColor = this@Builder.userProgressColor
            }
        }
    }

    @Parcelize
    public class Loaded(
        override val placementId: String? = null,
        override val screenId: String? = null,
        @get:JvmName("getAudienceId")
        val audienceId: String? = null,
        @get:JvmName("getAbTestId")
        val abTestId: String? = null,
        @get:JvmName("getAbTestVariantId")
        val abTestVariantId: String? = null,
        @get:JvmName("getCampaignId")
        val campaignId: String? = null,
        @get:JvmName("getFlowId")
        val flowId: String? = null,
        val language: String? = null,
        val type: PLYPresentationType = PLYPresentationType.NORMAL,
        @get:JvmName("getPlans")
        val plans: List<PLYPresentationPlan> = emptyList(),
        @IgnoredOnParcel
        val metadata: PLYPresentationMetadata? = null,
        @get:JvmName("getBackgroundColor")
        val backgroundColor: String? = null,
        override val contentId: String? = null,
        val height: Int = 0,
        @get:JvmName("getDisplayMode")
        val displayMode: PLYTransition? = null,
        val connections: List<PLYConnection> = emptyList(),
        internal val preview: Boolean = false,
        internal val previewInfo: PreviewInfo? = null,
        internal val internalId: String? = null,
        internal val internalPlacementId: String? = null,
        internal val internalAudienceId: String? = null,
        internal val internalAbTestId: String? = null,
        internal val internalAbTestVariantId: String? = null,
        internal val requestId: String? = null,
        internal val internalCampaignId: String? = null,
        internal val request: PLYPresentationRequest? = null,
        internal val flow: Flow? = null,
        internal val actions: List<Action> = emptyList(),
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        @Volatile
        @IgnoredOnParcel
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userBackgroundColor: Int? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userProgressColor: Int? = null

        // A Loaded starts in the Loaded state, so it can be displayed without any transition from
        // Idle.
        @IgnoredOnParcel
        override val mutableState = MutableStateFlow<PLYPresentationState>(PLYPresentationState.Loaded)

        @IgnoredOnParcel
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        // @JvmOverloads also generates display(context) for Java. All three overloads funnel into
        // launchSession.
        @JvmOverloads
        public fun display(context: Context, transition: PLYTransition? = null): PLYPresentationSession =
            launchSession(context, transition, null)

        public fun display(
            context: Context,
            transition: PLYTransition?,
            callback: (PLYPresentationOutcome) -> Unit,
        ): PLYPresentationSession = launchSession(context, transition, callback)

        public fun display(
            context: Context,
            callback: (PLYPresentationOutcome) -> Unit,
        ): PLYPresentationSession = launchSession(context, null, callback)

        private fun launchSession(
            context: Context,
            transition: PLYTransition?,
            callback: ((PLYPresentationOutcome) -> Unit)?,
        ): PLYPresentationSession {
            // Resets a Dismissed or Error presentation to Loaded so the same object can be shown
            // again. Other states are kept.
            val current = state.value
            if (current is PLYPresentationState.Dismissed || current is PLYPresentationState.Error) {
                emitState(PLYPresentationState.Loaded)
            }
            // The session is created and returned right away, while the display itself runs
            // asynchronously in dispatchDisplay.
            val session = PLYPresentationSession(this)
            dispatchDisplay(context, transition, callback)
            return session
        }

        /**
         * Requests the current presentation flow to go back.
         * No-op if no presentation is currently shown.
         */
        @Suppress("unused")
        public fun back() {
            // Passes false to the current flow listener's onCloseRequested. The safe call makes
            // this a no-op when no listener is registered.
            PLYPresentationViewController.getFlowListener()?.onCloseRequested(false)
        }

        /**
         * Closes all Fenteno UI sheets (presentations and flows).
         * Equivalent to calling [Fenteno.closeAllScreens].
         */
        @Suppress("unused")
        public fun close() {
            // Affects every open sheet, not just this presentation.
            Fenteno.closeAllScreens()
        }

        /**
         * Creates a new [Loaded] instance, keeping the callbacks, colors and current state.
         */
        internal fun copy(
            placementId: String? = this.placementId,
            screenId: String? = this.screenId,
            audienceId: String? = this.audienceId,
            abTestId: String? = this.abTestId,
            abTestVariantId: String? = this.abTestVariantId,
            campaignId: String? = this.campaignId,
            flowId: String? = this.flowId,
            language: String? = this.language,
            type: PLYPresentationType = this.type,
            plans: List<PLYPresentationPlan> = this.plans,
            metadata: PLYPresentationMetadata? = this.metadata,
            backgroundColor: String? = this.backgroundColor,
            contentId: String? = this.contentId,
            height: Int = this.height,
            displayMode: PLYTransition? = this.displayMode,
            connections: List<PLYConnection> = this.connections,
            preview: Boolean = this.preview,
            previewInfo: PreviewInfo? = this.previewInfo,
            internalId: String? = this.internalId,
            internalPlacementId: String? = this.internalPlacementId,
            internalAudienceId: String? = this.internalAudienceId,
            internalAbTestId: String? = this.internalAbTestId,
            internalAbTestVariantId: String? = this.internalAbTestVariantId,
            requestId: String? = this.requestId,
            internalCampaignId: String? = this.internalCampaignId,
            request: PLYPresentationRequest? = this.request,
            flow: Flow? = this.flow,
            actions: List<Action> = this.actions,
            displayCloseButton: Boolean = this.displayCloseButton,
            displayBackButton: Boolean = this.displayBackButton,
        ): Loaded = Loaded(
            placementId, screenId, audienceId, abTestId, abTestVariantId, campaignId, flowId, language, type, plans,
            metadata, backgroundColor, contentId, height, displayMode, connections, preview, previewInfo, internalId,
            internalPlacementId, internalAudienceId, internalAbTestId, internalAbTestVariantId, requestId,
            internalCampaignId, request, flow, actions, displayCloseButton, displayBackButton,
        ).apply {
            // Callbacks and colors are not constructor parameters, so they are carried over here.
            // The handlers are shared by reference with the original.
            onPresented = this@Loaded.onPresented
            onCloseRequested = this@Loaded.onCloseRequested
            onDismissed = this@Loaded.onDismissed
            userBackgroundColor = this@Loaded.userBackgroundColor
            userProgressColor = this@Loaded.userProgressColor
            // Without this, the copy would start in Loaded whatever the source state was. Its
            // mutex and cachedRequestId are fresh.
            emitState(this@Loaded.state.value)
        }

        /**
         * Converts the presentation to a map.
         *
         * It will not return all the properties of the presentation,
         * only the ones that are exposed by the SDK.
         *
         * @return a map containing the presentation properties
         */
        @Suppress("unused")
        fun toMap(): Map<String, Any?> {
            // A HashMap, so entries have no defined order. Null values are stored under their keys
            // rather than omitted.
            val map = HashMap<String, Any?>()
            map["screenId"] = this.screenId
            map["placementId"] = this.placementId
            map["audienceId"] = this.audienceId
            map["abTestId"] = this.abTestId
            map["abTestVariantId"] = this.abTestVariantId
            map["campaignId"] = this.campaignId
            map["flowId"] = this.flowId
            map["language"] = this.language
            // The enum value itself is stored, not its name.
            map["type"] = this.type
            map["plans"] = this.plans
            map["backgroundColor"] = this.backgroundColor
            map["contentId"] = this.contentId
            map["height"] = this.height
            // Only the transition's type goes into the map, or null when there is no displayMode.
            map["displayMode"] = this.displayMode?.type
            return map
        }

        @Suppress("unused")
        fun execute(
            connection: PLYConnection? = null,
        ) {
            // An explicit connection wins. Otherwise the first connection marked default is used.
            // For example, with [a(default=false), b(default=true)] and no argument, b runs.
            val connectionToExecute = connection ?: this.connections.firstOrNull { it.default }
            // With no connection to run, nothing is launched and only a debug line is logged.
            if (connectionToExecute == null) {
                PLYLogger.d("Provided connection is null and no default connection found for screen id: ${this.screenId}")
                return
            }
            // Runs asynchronously, so execute returns before the connection has executed.
            fentenoScope.launch {
                executeConnection(connectionToExecute)
            }
        }

        /**
         * Returns a fragment that displays the presentation.
         * The fragment can be used to display the presentation in a custom way.
         */
        public fun getFragment(
            callback: ((PLYPresentationOutcome) -> Unit)? = null
        ): Fragment {
            PLYLogger.d(
                "Retrieving fragment for screen id: ${this.screenId}, " +
                        "flow id: ${this.flow?.vendorId}, displayMode: ${this.displayMode?.type}"
            )
            // PLYFlowManager.closeCallback is one shared slot. Calling this while a flow is
            // running replaces the callback of the presentation already shown, and passing null
            // clears it.
            if (PLYFlowManager.isRunning) {
                PLYLogger.w("getFragment() called while a presentation is already displayed \u2014 closeCallback will be overwritten")
            }
            PLYFlowManager.closeCallback = callback
            // The request is copied with FETCH_FRAGMENT as its display method, and the fragment
            // receives a copy of this Loaded, so this instance's own request is unchanged.
            val resolvedRequest = (request ?: PLYPresentationRequest())
                .copy(displayMethod = PresentationDisplayMethod.FETCH_FRAGMENT)
            return PLYFlowParentFragment.newInstance(
                copy(request = resolvedRequest),
                displayMode,
            )
        }

        // Public shortcut that uses the DEFAULT display mode, the presentation's own request and
        // no restoration token.
        @Suppress("unused")
        fun buildView(
            context: Context,
            callback: ((PLYPresentationOutcome) -> Unit)? = null
        ): PLYPresentationView? {
            return buildView(context, PLYPresentationDisplayMode.DEFAULT, null, callback)
        }

        /**
         * @param context is the context of the activity that the PLYPresentationView will be displayed in
         * @param displayMode is the display mode of the presentation
         * @param requestOverride is the request used instead of the presentation's own one
         * @param callback is the callback that will be used react to different events
         */
        internal fun buildView(
            context: Context,
            displayMode: PLYPresentationDisplayMode,
            requestOverride: PLYPresentationRequest? = null,
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
            restorationToken: String? = null,
        ): PLYPresentationView? = PLYPresentationDisplayController.buildView(
            this,
            context,
            displayMode,
            requestOverride,
            callback,
            restorationToken,
        )

        /**
         * Displays this already-fetched presentation.
         *
         * Returns false instead of throwing when it could not be displayed.
         */
        internal fun displayFlowInternal(
            context: Context?,
            resolvedRequest: PLYPresentationRequest,
            transition: PLYTransition? = null,
        ): Boolean = PLYPresentationDisplayController.displayFlow(
            this,
            context,
            resolvedRequest,
            transition,
        )
    }

    /**
     * Holds ids and template before fetching. The public constructor does not trim ids; only
     * build() does.
     */
    @Parcelize
    public class Prepared(
        override val placementId: String? = null,
        override val screenId: String? = null,
        override val contentId: String? = null,
        override var displayCloseButton: Boolean = true,
        override var displayBackButton: Boolean = true,
        internal val template: String? = null,
    ) : PLYPresentationBase(placementId, screenId, contentId) {

        @Volatile
        @IgnoredOnParcel
        override var onPresented: ((Loaded?, PLYError?) -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onCloseRequested: (() -> Unit)? = null

        @Volatile
        @IgnoredOnParcel
        override var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userBackgroundColor: Int? = null

        @ColorInt
        @Volatile
        @IgnoredOnParcel
        override var userProgressColor: Int? = null

        /**
         * A Prepared starts Idle. displayInternal writes Error here too when displaying the
         * fetched Loaded fails.
         */
        @IgnoredOnParcel
        override val mutableState = MutableStateFlow<PLYPresentationState>(PLYPresentationState.Idle)

        @IgnoredOnParcel
        override val state: StateFlow<PLYPresentationState> = mutableState.asStateFlow()

        /**
         * Starts null on every new instance and after unparceling, since it is ignored on parcel.
         */
        @Volatile
        @IgnoredOnParcel
        internal var cachedLoaded: Loaded? = null

        /**
         * Separate from the inherited displayMutex, so holding one lock does not block the other.
         */
        @IgnoredOnParcel
        internal val fetchMutex = Mutex()
    }
}
