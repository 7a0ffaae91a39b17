/*
 * Tracks app sessions and foreground state for the SDK, starting SDK configuration from both a
 * process lifecycle observer and activity lifecycle callbacks. After a long enough background
 * stay, the process observer opens a new session. Persistent counters and dates live in a lazily
 * built PLYSessionStorage behind delegating properties; session id and presentations are in-memory
 * fields. On each activity resume, an intent URI is checked and handed to PLYDeeplinkManager at
 * most once. That once-only rule relies on an intent extra flag, or on a weak intent-keyed map
 * when extras cannot be read or written.
 */
package io.fenteno.managers

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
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
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYDynamicBuiltInAttributeResult
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.views.flows.PLYFlowManager
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.max

/**
 * Extra key set to true on an intent once its deeplink has been handled, so later resumes of the
 * same activity skip it.
 */
private const val DEEPLINK_CONSUMED = "io.fenteno.deeplink.consumed"

/**
 * In seconds, compared with DateUtils.intervalInSecondsSinceNow: 30 * 60 = 1800, i.e. thirty
 * minutes.
 */
private const val BACKGROUND_THRESHOLD = 30 * 60

object PLYSessionManager : DefaultLifecycleObserver {

    // Created lazily on first access
    internal val sessionStorage: PLYSessionStorage by lazy {
        // The first read of any delegating property below builds this storage from PLYManager's
        // context, privacy gates and storage.
        PLYSessionStorage(
            context = PLYManager.safeContext,
            gate = PLYManager.storageDependencies.privacyGates,
            userDefaults = PLYManager.storage
        )
    }

    // Count running activities (started but not stopped).
    @Volatile
    private var numberOfRunningActivities = 0

    /**
     * startSDK calls startConfiguration only while this is false; nothing in this object sets it.
     */
    internal var sdkStarted = false

    internal var sdkStartDuration: Long? = null

    internal var sdkStartError: String? = null

    internal fun setDynamicBuiltInAttribute(key: String, value: PLYUserAttributeValue): PLYDynamicBuiltInAttributeResult =
        sessionStorage.setDynamicBuiltInAttribute(key, value)

    /**
     * Set on each process stop; cleared only when a new session actually starts, otherwise the
     * next stop overwrites it.
     */
    private var backgroundStartedAt: Date? = null

    var sessionId: UUID? = null
    var sessionStartDate: Date? = null

    var displayedStartedAt: Date? = null

    var lastDisplayedPresentation: PLYPresentationBase.Loaded? = null
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null
    var storeCountryCode: String? = null

    /**
     * These properties hold no value of their own; each read and write goes to sessionStorage, so
     * values persist.
     */
    var numberOfAppSessions: Int
        set(value) {
            sessionStorage.numberOfAppSessions = value
        }
        get() = sessionStorage.numberOfAppSessions

    var lastAppSessionAt: Date?
        set(value) {
            // Dates are stored as ISO-8601 strings and parsed back on read; null clears the stored
            // value.
            sessionStorage.lastAppSessionAt = value?.let { DateUtils.toISO8601(it) }
        }
        get() = sessionStorage.lastAppSessionAt?.let { DateUtils.toDate(it) }

    var currentSessionAt: Date?
        set(value) {
            sessionStorage.currentSessionAt = value?.let { DateUtils.toISO8601(it) }
        }
        get() = sessionStorage.currentSessionAt?.let { DateUtils.toDate(it) }

    var consecutiveDaysOpened: Int
        set(value) {
            sessionStorage.consecutiveDaysOpened = value
        }
        get() = sessionStorage.consecutiveDaysOpened

    var hasExpiredSubscription: Boolean
        set(value) {
            sessionStorage.hasExpiredSubscription = value
        }
        get() = sessionStorage.hasExpiredSubscription

    var hasNonConsumable: Boolean
        set(value) {
            sessionStorage.hasNonConsumable = value
        }
        get() = sessionStorage.hasNonConsumable

    var debugModeEnabled: Boolean
        set(value) {
            sessionStorage.debugModeEnabled = value
        }
        get() = sessionStorage.debugModeEnabled

    /**
     * Fallback tracker of consumed deeplinks for intents whose extras cannot be read or written.
     */
    private val malformedIntentDeeplinks = WeakHashMap<Intent, String>()

    internal val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        // Runs before the activity's own onStart on API 29 and later, giving configuration an
        // earlier start; onActivityStarted repeats the call for older versions, and startSDK
        // ignores the duplicate.
        override fun onActivityPreStarted(activity: Activity) {
            super.onActivityPreStarted(activity)
            startSDK()
        }

        override fun onActivityStarted(activity: Activity) {
            // Counted before startSDK so isApplicationVisible already sees this activity.
            activityStarted()
            // No-op once the SDK has already been started
            startSDK()
        }

        override fun onActivityResumed(activity: Activity) {
            // Runs on every resume; the consumed marker keeps a deeplink from being handled twice
            // for one intent.
            interceptDeeplink(activity)
            PLYManager.redemptionManager.onForegroundActivity(activity)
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

    /**
     * Calls [PLYManager.startConfiguration] when the SDK is initialized, waiting to be
     * configured and not already started.
     */
    internal fun startSDK() {
        // Three guards in order: not initialized, not waiting to configure, or already started all
        // make this a no-op.
        if (!PLYManager.isInitialized) return
        if (PLYManager.waitingToConfigure().not()) return
        if (sdkStarted.not()) {
            PLYLogger.d("Application is visible, starting SDK")
            PLYManager.startConfiguration()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Marks when the whole process went to the background, not a single activity.
        backgroundStartedAt = Date()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Start initialisation if not done yet
        startSDK()

        // Restart sessions
        backgroundStartedAt?.let {
            // Example: stopped at 10:00 and back at 10:45 gives 2700 >= 1800, so a new session
            // starts; back at 10:20 gives 1200 and the session continues.
            val duration = DateUtils.intervalInSecondsSinceNow(it.time)
            if (duration >= BACKGROUND_THRESHOLD) {
                // If the SDK is not configured or not visible yet, the timestamp is kept rather
                // than cleared.
                if (PLYManager.isConfigured && isApplicationVisible()) {
                    startNewSession()
                    backgroundStartedAt = null
                }
            }
        }
    }

    /**
     * Each call produces a fresh UUID and bumps the persisted session count, then shifts the
     * previous current date into lastAppSessionAt.
     */
    fun startNewSession() {
        val currentStartDate = Date()

        sessionId = UUID.randomUUID()
        numberOfAppSessions++
        lastAppSessionAt = currentSessionAt
        // Streak example: last session yesterday raises it by one, same day leaves it, two or more
        // days ago resets it to 1; with no previous session it is untouched.
        lastAppSessionAt?.let {
            if (DateUtils.isYesterday(it))
                consecutiveDaysOpened += 1
            else if (!DateUtils.isSameDay(it, currentStartDate))
                consecutiveDaysOpened = 1
        }
        // Must follow the streak logic, since lastAppSessionAt was copied from the old value of
        // this property just above.
        currentSessionAt = currentStartDate

        sessionStartDate = currentStartDate

        // Clear all events triggered
        synchronized(PLYEventManager.eventsTriggered) {
            // Cleared under the set's own lock before AppStarted is emitted.
            PLYEventManager.eventsTriggered.clear()
        }

        PLYEventManager.newEvent(PLYEvent.AppStarted())
    }

    fun sessionStorageToMap(): Map<String, Any?> {
        return sessionStorage.toMap()
    }

    fun setOfferEligibility() {
        // Collects publicIds of offer-eligible plans across all products, dropping plans without
        // one.
        sessionStorage.offerEligiblePlans = PLYManager.products
            .flatMap { it.plans }
            .filter { it.isEligibleToOffer() }
            .filter { it.publicId != null }
            .map { it.publicId!! }

        val productsIds = mutableSetOf<String>()

        // Maps each eligible plan back to the product containing it; the set means two eligible
        // plans in one product yield its id once, and products with no publicId are left out.
        sessionStorage.offerEligiblePlans.forEach { planId ->
            PLYManager.products.find { presentation ->
                presentation.plans.any { it.publicId == planId }
            }?.let { plan ->
                plan.publicId?.let {
                    productsIds.add(it)
                }
            }
        }

        sessionStorage.offerEligibleProducts = productsIds.toList()
    }

    fun clearStorage() {
        sessionStorage.clearSubscriptionsStorage()
        sessionStorage.clearEligibilityStorage()
    }

    fun clearSubscriptionsStorage() {
        sessionStorage.clearSubscriptionsStorage()
    }

    /**
     * Either signal suffices: the activity counter or the process lifecycle being at least
     * STARTED.
     */
    fun isApplicationVisible() =
        numberOfRunningActivities > 0 ||
                ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun hasExpiredSubscriptionsAlreadySet() =
        sessionStorage.hasExpiredSubscriptionsAlreadySet()

    fun clearAll() {
        sessionStorage.clearAll()
    }

    internal fun clearForPrivacy(list: List<BuiltInAttribute>) {
        sessionStorage.clearForPrivacy(list)
    }

    /**
     * Registers only when safeContext is an Application; any other context leaves the activity
     * callbacks unregistered.
     */
    fun register() {
        (PLYManager.safeContext as? Application)?.registerActivityLifecycleCallbacks(
            activityLifecycleCallback
        )
    }

    fun activityStarted() {
        numberOfRunningActivities += 1
    }

    fun activityStopped() {
        // Floored at zero so a stop without a matching start cannot drive the count negative.
        numberOfRunningActivities = max(0, numberOfRunningActivities - 1)
    }

    fun updateLastPurchasedActionPresentation() {
        // Snapshot of the last displayed presentation tagged with the currently running flow; null
        // when nothing was displayed.
        lastPurchasedActionPresentation = lastDisplayedPresentation?.copy(
            flow = PLYFlowManager.getRunningFlow()
        )
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    /**
     * The intent is marked consumed before handle runs, so a resume triggered during handling
     * finds it consumed; any exception is logged and swallowed.
     */
    private fun interceptDeeplink(activity: Activity) {
        if (!Fenteno.automaticDeeplinkHandling) return
        try {
            val intent = activity.intent ?: return
            val uri = intent.data ?: return
            if (!PLYDeeplinkManager.isFentenoUri(uri)) return
            if (isDeeplinkConsumed(intent, uri)) return
            markIntentDeeplinkConsumed(uri, activity)
            PLYDeeplinkManager.handle(uri, activity)
        } catch (e: Exception) {
            PLYLogger.e("Error intercepting deeplink from activity intent", e)
        }
    }

    /**
     * When reading extras throws, the weak map serves as the record: the first call stores the URI
     * and returns false, a later call for the same intent and URI returns true.
     */
    private fun isDeeplinkConsumed(intent: Intent, deeplink: Uri): Boolean = try {
        intent.getBooleanExtra(DEEPLINK_CONSUMED, false) ||
                isMalformedIntentDeeplinkConsumed(intent, deeplink)
    } catch (_: Exception) {
        synchronized(malformedIntentDeeplinks) {
            val deeplinkKey = deeplink.toString()
            val alreadyConsumed = malformedIntentDeeplinks[intent] == deeplinkKey
            malformedIntentDeeplinks[intent] = deeplinkKey
            alreadyConsumed
        }
    }

    /**
     * Writes the flag only when the intent's data is exactly this URI; if writing the extra
     * throws, the URI goes into the weak map instead.
     */
    internal fun markIntentDeeplinkConsumed(deeplink: Uri, activity: Activity?) {
        val intent = activity?.intent ?: return
        try {
            if (intent.data == deeplink) {
                intent.putExtra(DEEPLINK_CONSUMED, true)
            }
        } catch (e: Exception) {
            synchronized(malformedIntentDeeplinks) {
                malformedIntentDeeplinks[intent] = deeplink.toString()
            }
            PLYLogger.e("Unable to mark the intent deeplink as consumed", e)
        }
    }

    /**
     * Compares by the URI's string form, the same key both fallback paths store.
     */
    private fun isMalformedIntentDeeplinkConsumed(intent: Intent, deeplink: Uri): Boolean {
        return synchronized(malformedIntentDeeplinks) {
            malformedIntentDeeplinks[intent] == deeplink.toString()
        }
    }

    /**
     * Posted to the main looper because lifecycle observers must be added on the main thread; the
     * observer is therefore attached asynchronously after object creation.
     */
    init {
        // Register the process lifecycle observer from the main thread
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }
}
