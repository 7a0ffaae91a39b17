/*
 * Decides whether an analytics event should start campaign actions. processEvent holds events in a
 * bounded queue while a redemption is in progress. Otherwise it takes the first trigger whose
 * event name matches, stops if privacy settings disallow campaigns, and hands the trigger to
 * processTrigger. processTrigger keeps the trigger's campaigns that pass four eligibility checks
 * in a fixed order, using stored per-campaign display data, then starts each action with the
 * eligible campaign ids. drainDeferredEvents must be called once redemption settles so queued
 * events are replayed.
 */
package io.fenteno.managers

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.views.presentation.models.Action
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import java.util.Date

object PLYCampaignManager: PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others started in this
     * scope.
     */
    override val job: CompletableJob = SupervisorJob()

    class DeferredCampaignEvent(
        val event: PLYEvent,
        val triggers: List<PLYTrigger>,
        val campaigns: List<PLYCampaign>
    )

    /**
     * Upper bound on the deferred queue; once reached, the oldest entry is dropped first.
     */
    private const val MAX_DEFERRED_EVENTS = 50

    /**
     * Shared across callers; the mutating paths lock on this list itself.
     */
    private val deferredEventQueue = ArrayList<DeferredCampaignEvent>()

    /** Deferred campaign events, exposed for tests. */
    @VisibleForTesting
    internal val deferredEvents: List<DeferredCampaignEvent>
        get() = deferredEventQueue

    /** Clears the deferred-campaign buffer. */
    internal fun clearDeferredEvents() {
        synchronized(deferredEventQueue) {
            deferredEventQueue.clear()
        }
    }

    suspend fun processEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {
        // While a redemption is in progress, trigger events are queued and replayed
        // once it settles (see drainDeferredEvents).
        if (PLYManager.redemptionManager.isInProgress) {
            deferEvent(event, triggers, campaigns);
            return
        }
        // Iterate trigger events and check if it exists in the list of events
        val trigger = triggers.firstOrNull {
            it.event == event.name
        }

        if (trigger != null) {
            // Privacy is consulted only after a trigger matches, so unmatched events never reach
            // this check.
            if(PLYManager.privacyManager.disallowCampaigns()) {
                PLYLogger.d("Trigger matched for event: ${event.name} but privacy settings disallows campaigns", IllegalStateException("Privacy settings disallows campaigns"))
                return
            }
            PLYLogger.d("Trigger matched for event: ${event.name}")
            processTrigger(trigger, campaigns)
        }
    }

    private fun deferEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {
        synchronized(deferredEventQueue) {
            // With 50 entries queued, the 51st event removes the oldest and is then added, so the
            // size stays at 50.
            if (deferredEventQueue.size >= MAX_DEFERRED_EVENTS) {
                PLYLogger.internalLog(
                    "[Redemption] Campaign defer queue full (50); dropping oldest deferred event.",
                    level = LogLevel.WARN,
                )
                deferredEventQueue.removeFirstOrNull()
            }
            deferredEventQueue.add(DeferredCampaignEvent(event, triggers, campaigns))
            PLYLogger.internalLog(
                "[Redemption] campaign trigger event '${event.name}' deferred during redemption " +
                    "(queue=${deferredEventQueue.size}).",
            )
        }
    }

    /** Replays deferred campaign trigger events after redemption settles. Re-enters
     *  processEvent, which re-checks whether a redemption is in progress. */
    suspend fun drainDeferredEvents() {
        // The queue is copied and cleared under the lock, and replay runs outside it. Events
        // deferred during replay land in the emptied queue, not in this snapshot.
        val snapshot = synchronized(deferredEventQueue) {
            // Returning inside the inline synchronized block exits drainDeferredEvents itself, so
            // an empty queue logs nothing.
            if (deferredEventQueue.isEmpty()) return
            val copy = deferredEventQueue.toList()
            deferredEventQueue.clear()
            copy
        }
        PLYLogger.internalLog("[Redemption] replaying ${snapshot.size} deferred campaign trigger event(s) after settle.")
        for (deferred in snapshot) {
            // If a redemption is in progress again, this call queues the event once more instead
            // of running it.
            processEvent(deferred.event, deferred.triggers, deferred.campaigns)
        }
    }

    suspend fun processTrigger(trigger: PLYTrigger, campaigns: List<PLYCampaign>) {
        // A trigger with no event name does nothing.
        val event = trigger.event ?: return

        // Step 0: Check campaign eligibility
        val eligibleCampaigns = campaigns
            .asSequence()
            .filter { trigger.campaignsId.contains(it.publicId) }
            .filter {
                isEligibleForCampaign(it)
            }
            .toList()

        // When no campaign is eligible, none of the trigger's actions run.
        if(eligibleCampaigns.isEmpty()) return


        // Execute action
        executeActions(event, trigger.actions, eligibleCampaigns)

    }

    suspend fun executeActions(event: String, actions: List<Action>, campaigns: List<PLYCampaign>) {
        actions.forEach {
            // Every action receives the same list of eligible campaign ids.
            it.start(event, campaigns.map { campaign -> campaign.publicId })
        }
    }

    fun isEligibleForCampaign(campaign: PLYCampaign, currentDate: Date = Date()): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId)
        // A campaign with no stored entity counts as zero displays.
        val displayCount = campaignEntity?.displayCount ?: 0


        // Step 1: Check if campaign status is active
        if (!isCampaignStatusActive(campaign, currentDate)) {
            return false
        }

        // Step 2: Check if current date is within exposure window
        if (!isWithinExposureWindow(campaign, currentDate)) {
            return false
        }

        // Step 3: Check if current impression count is less than impression cap
        if (!isWithinImpressionCap(campaign, displayCount)) {
            return false
        }

        // Step 4: Check if current date is within frequency cap
        if (!isWithinFrequencyCap(campaign, currentDate)) {
            return false
        }

        return true
    }

    internal fun isCampaignStatusActive(campaign: PLYCampaign, currentDate: Date): Boolean {
        val startDate = campaign.startDate?.let { DateUtils.toDate(it) }
        val endDate = campaign.endDate?.let { DateUtils.toDate(it) }

        return when {
            // Both bounds are inclusive. A date exactly equal to the start or end date counts as
            // active.
            startDate != null && endDate != null -> startDate <= currentDate && currentDate <= endDate
            startDate == null && endDate != null -> currentDate <= endDate
            startDate != null && endDate == null -> startDate <= currentDate
            else -> false
        }
    }

    internal fun isWithinExposureWindow(campaign: PLYCampaign, currentDate: Date): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true // Assume true if no entity
        val firstDisplayDate = campaignEntity.firstDisplayDate?.let { DateUtils.toDate(it) } ?: return true // Assume true if no first display date
        val exposureWindow = campaign.exposureWindow ?: return true

        return when (exposureWindow.unit) {
            ExposureUnit.SECONDS -> {
                // The value is in seconds and is scaled to milliseconds. For example, a first
                // display at 1,000,000 ms with a 60 s window gives a threshold of 1,060,000 ms. A
                // current date before the first display also fails.
                val exposureThreshold = firstDisplayDate.time + (exposureWindow.value * 1000)
                firstDisplayDate.time <= currentDate.time && currentDate.time <= exposureThreshold
            }
        }
    }

    internal fun isWithinFrequencyCap(campaign: PLYCampaign, currentDate: Date): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true // Assume true if no entity
        val frequencyCap = campaign.frequencyCap ?: return true

        return when (frequencyCap.unit) {
            FrequencyUnit.APP_SESSIONS -> {
                val lastSessionNumber = campaignEntity.lastSessionNumber
                // Example: if the app is now in session 10 and the campaign was last shown in
                // session 7, the difference is 3. A cap of 3 passes, but a cap of 4 fails.
                val sessionsSinceLastDisplay = PLYSessionManager.numberOfAppSessions - lastSessionNumber
                frequencyCap.value <= sessionsSinceLastDisplay
            }
            FrequencyUnit.SECONDS -> {
                val lastDisplayDate = campaignEntity.lastDisplayDate?.let { DateUtils.toDate(it) } ?: return true
                // Integer division truncates, so 2.9 s since the last display counts as 2.
                val secondsSinceLastDisplay = (currentDate.time - lastDisplayDate.time) / 1000
                frequencyCap.value <= secondsSinceLastDisplay
            }
        }
    }

    internal fun isWithinImpressionCap(campaign: PLYCampaign, displayCount: Int): Boolean {
        val impressionCap = campaign.impressionCap ?: return true

        return when (impressionCap.unit) {
            // The comparison is strict. A cap of 3 allows a display while the count is 0, 1 or 2
            // and blocks it from 3 upward.
            ImpressionUnit.DISPLAYS -> displayCount < impressionCap.value
        }
    }
}
