/*
 * Tracks app visibility and user sessions for the SDK, and keeps session counters and subscription
 * and eligibility data in a lazily built PLYSessionStorage. Two observers drive it. The process
 * lifecycle observer is attached on the main thread at init; it stamps the time the app goes to
 * background and starts a new session when the app returns after 30 minutes or more. The activity
 * callbacks, installed by register(), count running activities, call startSDK and route deeplinks.
 * Most of the persisted properties simply read from and write to storage.
 */
package io.fenteno.managers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.intervalInSecondsSinceNow
import io.fenteno.internal.util.isSameDay
import io.fenteno.internal.util.isYesterday
import io.fenteno.internal.util.toDate
import io.fenteno.internal.util.toISO8601
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.views.flows.PLYFlowManager
import java.util.Date
import java.util.UUID

internal object PLYSessionManager : DefaultLifecycleObserver {

    /**
     * The first access reads PLYManager.safeContext and privacyManager, so both must be usable
     * before any storage-backed member is touched.
     */
    private val sessionStorage by lazy {
        PLYSessionStorage(PLYManager.safeContext, PLYManager.privacyManager)
    }

    /**
     * Counts activities that have started and not yet stopped. isApplicationVisible reads it.
     */
    private var numberOfRunningActivities = 0
    internal var sdkStarted = false
    internal var sdkStartDuration: Long? = null
    internal var sdkStartError: String? = null

    /**
     * Cleared only after onStart starts a new session. A shorter background leaves it set until
     * the next onStop overwrites it.
     */
    private var backgroundStartedAt: Date? = null
    var displayedStartedAt: Date? = null
    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null
    var storeCountryCode: String? = null
    var sessionId: UUID? = null
    var sessionStartDate: Date? = null
    
    init {
        // Observers must be added on the main thread, so posting lets this object be created from
        // any thread; the observer attaches on a later main-loop turn.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    internal val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        // Both this and onActivityStarted call startSDK; the guard in startSDK makes repeated
        // calls harmless while configuration is not waiting.
        override fun onActivityPreStarted(activity: Activity) {
            super.onActivityPreStarted(activity)
            startSDK()
        }

        override fun onActivityStarted(activity: Activity) {
            activityStarted()
            startSDK()
        }

        override fun onActivityResumed(activity: Activity) {
            interceptDeeplink(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
           activityStopped()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }


    var debugModeEnabled: Boolean
        get() = sessionStorage.getDebugModeEnabled()
        set(value) {
            sessionStorage.setDebugModeEnabled(value)
        }

    var numberOfAppSessions: Int
        get() = sessionStorage.getNumberOfAppSessions()
        set(value) {
            sessionStorage.setNumberOfAppSessions(value)
        }

    var lastAppSessionAt: Date?
        get() {
            // Stored as an ISO 8601 string and parsed back on each read.
            return sessionStorage.getLastAppSessionAt()?.toDate()
        }
        set(value) {
            val date = value?.toISO8601()
            sessionStorage.setLastAppSessionAt(date)
        }

    var currentSessionAt: Date?
        get() {
            return sessionStorage.getCurrentSessionAt()?.toDate()
        }
        set(value) {
            val date = value?.toISO8601()
            sessionStorage.setCurrentSessionAt(date)
        }

    var consecutiveDaysOpened: Int
        get() = sessionStorage.getConsecutiveDaysOpened()
        set(value) {
            sessionStorage.setConsecutiveDaysOpened(value)
        }

    var hasExpiredSubscription: Boolean
        get() = sessionStorage.getHasExpiredSubscription()
        set(value) {
            sessionStorage.setHasExpiredSubscription(value)
        }

    var hasNonConsumable: Boolean
        get() = sessionStorage.getHasNonConsumable()
        set(value) {
            sessionStorage.setHasNonConsumable(value)
        }


    internal fun startSDK() {
        // All three conditions must hold. sdkStarted is not set here, so it is this guard that
        // stops a second start.
        if (PLYManager.isInitialized() && PLYManager.waitingToConfigure() && !sdkStarted) {
            PLYLogger.d("Application is visible, starting SDK")
            PLYManager.startConfiguration()
        }
    }


    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        backgroundStartedAt = Date()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        startSDK()
        // Example: stopped at 10:00 and started at 10:45 gives backFor 2700, which is at least
        // 1800, so a new session starts; started at 10:20 gives 1200, so nothing changes.
        backgroundStartedAt?.let { startedAt ->
            val backFor = startedAt.getTime().intervalInSecondsSinceNow()
            // A new session starts after 30 minutes in background
            if (backFor >= 30 * 60 && PLYManager.isConfigured && isApplicationVisible()) {
                startNewSession()
                backgroundStartedAt = null
            }
        }
    }

    fun startNewSession() {
        val now = Date()
        sessionId = UUID.randomUUID()
        numberOfAppSessions = numberOfAppSessions.inc()
        // Must run before currentSessionAt is replaced, so that the previous session's date
        // becomes lastAppSessionAt.
        lastAppSessionAt = currentSessionAt
        // If the previous session was yesterday, the streak grows by one; if it was the same day,
        // the streak is unchanged; if it was older, the streak resets to 1. With no previous
        // session the streak is left as it is.
        lastAppSessionAt?.let { lastSession ->
            if (lastSession.isYesterday()) {
                consecutiveDaysOpened++
            } else if (!lastSession.isSameDay(now)) {
                consecutiveDaysOpened = 1
            }
        }
        currentSessionAt = now
        sessionStartDate = now
        // Locks on the shared collection itself, so other code that synchronizes on it cannot
        // interleave with the clear.
        synchronized(PLYEventManager.eventsTriggered) {
            PLYEventManager.eventsTriggered.clear()
        }
        PLYEventManager.newEvent(PLYEvent.AppStarted())
    }


    fun sessionStorageToMap(): Map<String, Any?> = sessionStorage.toMap()

    fun updateActiveSubscriptionsStorage(activeSubscriptions: List<PLYSubscriptionData>) {
        sessionStorage.updateActiveSubscriptions(activeSubscriptions)
    }

    fun updateExpiredSubscriptionsStorage(expiredSubscriptions: List<PLYSubscriptionData>) {
        sessionStorage.updateExpiredSubscriptions(expiredSubscriptions)
    }

    fun setOfferEligibility() {
        // Nulls are filtered out before the non-null assertion, so the map step cannot throw.
        val plans = PLYManager.storage.getProducts().flatMap { it.plans }
            .filter { it.isEligibleToOffer() }
            .filter { it.publicId != null }
            .map { it.publicId!! }
        sessionStorage.offerEligiblePlans = plans

        // Maps each eligible plan id to the first product that has a plan with that id. Products
        // without a publicId are dropped, and distinct collapses a product that has several
        // eligible plans.
        val eligibleProductsIds = sessionStorage.offerEligiblePlans.mapNotNull { plan ->
            PLYManager.storage.getProducts()
                .firstOrNull { product -> product.plans.any { it.publicId == plan } }
                ?.publicId
        }.distinct()
        sessionStorage.offerEligibleProducts = eligibleProductsIds
    }

    fun clearStorage() {
        sessionStorage.clearSubscriptionsStorage()
        sessionStorage.clearEligibilityStorage()
    }

    fun clearSubscriptionsStorage() {
        sessionStorage.clearSubscriptionsStorage()
    }

    fun isApplicationVisible(): Boolean {
        // Either signal is enough; the activity count covers moments when the process state has
        // not yet reached STARTED.
        return numberOfRunningActivities > 0 ||
                ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(
                    Lifecycle.State.STARTED)
    }

    fun hasExpiredSubscriptionsAlreadySet(): Boolean = sessionStorage.hasExpiredSubscriptionsAlreadySet()

    fun clearAll() {
        sessionStorage.clearAll()
    }

    internal fun clearForPrivacy(list: List<BuiltInAttribute>) {
        sessionStorage.clearForPrivacy(list)
    }

    /**
     * Only has an effect when safeContext is an Application. Otherwise the callbacks are never
     * installed, and the activity count stays at zero.
     */
    fun register() {
        (PLYManager.safeContext as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    fun activityStarted() {
        numberOfRunningActivities++
    }

    fun activityStopped() {
        // Floored at zero, so a stop without a matching start cannot make the count negative.
        numberOfRunningActivities = (numberOfRunningActivities - 1).coerceAtLeast(0)
    }

    fun updateLastPurchasedActionPresentation() {
        // Stays null when nothing has been displayed. Otherwise it is a copy of the last displayed
        // presentation with the currently running flow attached.
        lastPurchasedActionPresentation = lastDisplayedPresentation?.copy(
            runningFlow = PLYFlowManager.getRunningFlow()
        )
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    private fun interceptDeeplink(activity: Activity) {
        // Does nothing unless automatic deeplink handling is on. Any exception is logged rather
        // than rethrown, so the activity's resume continues.
        if (!Fenteno.getAutomaticDeeplinkHandling()) return
        try {
            val uri = activity.intent?.data ?: return
            if (PLYDeeplinkManager.isFentenoUri(uri)) {
                PLYDeeplinkManager.handle(uri, activity)
            }
        } catch (e: Exception) {
            PLYLogger.e("Error intercepting deeplink from activity intent", e)
        }
    }

}
