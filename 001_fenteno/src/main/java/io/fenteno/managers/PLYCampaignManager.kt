package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyCap
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionCap
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.toDate
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import java.util.Date

internal object PLYCampaignManager : PLYCoroutineScope, DefaultLifecycleObserver {
    /**
     * A supervisor job keeps one failed child from cancelling the others.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Processes an event and matches it with triggers
     * The first trigger matching the event name is processed
     * @param event The event to process
     */
    suspend fun processEvent(
        event: PLYEvent,
        triggers: List<PLYTrigger>,
        campaigns: List<PLYCampaign>,
    ) {
        // Find triggers that match the event
        val trigger = triggers
            .firstOrNull { pendingTrigger -> pendingTrigger.event == event.name }

        if (trigger != null) {
            // Privacy is checked only after a match, so unmatched events produce no log.
            if (PLYManager.privacyManager.disallowCampaigns()) {
                PLYLogger.d("Trigger matched for event: ${event.name} but privacy settings disallows campaigns", IllegalStateException("Privacy settings disallows campaigns"))
                return
            }

            PLYLogger.d("Trigger matched for event: ${event.name}")

            processTrigger(trigger, campaigns)
        }
    }

    /**
     * Processes a trigger by executing its actions for the eligible campaigns
     * @param trigger The trigger to process
     */
    suspend fun processTrigger(
        trigger: PLYTrigger,
        campaigns: List<PLYCampaign>,
    ) {
        // A trigger without an event is ignored.
        trigger.event ?: return

        // Filter campaigns that are eligible for the trigger
        val triggeredCampaigns = campaigns.asSequence()
            .filter { campaign -> trigger.campaignsId.contains(campaign.publicId) }
            .filter { campaign -> isEligibleForCampaign(campaign) }
            .toList()

        // If no campaigns are found, return immediately
        if (triggeredCampaigns.isEmpty()) {
            return
        }

        executeActions(trigger.event, trigger.actions, triggeredCampaigns)
    }

    suspend fun executeActions(
        event: String,
        actions: List<Action>,
        campaigns: List<PLYCampaign>
    ) {
        // Each action runs in list order and receives the ids of every eligible campaign.
        actions.forEach { action ->
            action.start(event, campaigns.map { campaign -> campaign.publicId })
        }
    }

    /**
     * Check if a campaign is eligible for display
     * @param campaign The campaign to check
     * @return true if the campaign is eligible, false otherwise
     */
    fun isEligibleForCampaign(campaign: PLYCampaign, currentDate: Date = Date()): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId)
        // A campaign with no stored entity counts as never displayed.
        val displayCount = campaignEntity?.displayCount ?: 0

        // Check if campaign has started and not ended
        if (!isCampaignStatusActive(campaign, currentDate)) {
            return false
        }

        // Check if we are in the exposure window
        if (!isWithinExposureWindow(campaign, currentDate)) {
            return false
        }

        // Check if total impressions are less than the limit
        if (!isWithinImpressionCap(campaign, displayCount)) {
            return false
        }

        // Check rate limiting frequency cap
        if (!isWithinFrequencyCap(campaign, currentDate)) {
            return false
        }

        return true
    }

    internal fun isCampaignStatusActive(campaign: PLYCampaign, currentDate: Date): Boolean {
        val startDate = campaign.startDate?.toDate()
        val endDate = campaign.endDate?.toDate()

        return when {
            // Both bounds are inclusive. A campaign with neither a start nor an end date is never
            // active.
            startDate != null && endDate != null -> startDate <= currentDate && currentDate <= endDate
            startDate == null && endDate != null -> currentDate <= endDate
            startDate != null && endDate == null -> startDate <= currentDate
            else -> false
        }
    }

    internal fun isWithinExposureWindow(campaign: PLYCampaign, currentDate: Date): Boolean {
        // Without a stored entity the campaign has never been shown, so no window applies.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        // With no stored first display the window has not begun, so the campaign is not
        // restricted.
        val firstDisplayDate = campaignEntity.firstDisplayDate?.toDate() ?: return true
        val window = campaign.exposureWindow ?: return true

        return when (window.unit) {
            ExposureUnit.SECONDS -> {
                // Window value is in seconds. For example, first display at T with value 3600
                // gives eligibility up to T + 3,600,000 ms inclusive.
                val windowEndDate = Date(firstDisplayDate.time + (window.value * 1000))
                firstDisplayDate <= currentDate && currentDate <= windowEndDate
            }
        }
    }

    internal fun isWithinFrequencyCap(campaign: PLYCampaign, currentDate: Date): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        val frequencyCap: FrequencyCap = campaign.frequencyCap ?: return true

        return when (frequencyCap.unit) {
            FrequencyUnit.APP_SESSIONS -> {
                val lastSessionNumber = campaignEntity.lastSessionNumber
                // For example, last shown in session 5 with a cap of 2: eligible again from
                // session 7.
                val sessionDifference = (PLYSessionManager.getNumberOfAppSessions() - lastSessionNumber)
                frequencyCap.value <= sessionDifference
            }
            FrequencyUnit.SECONDS -> {
                val lastDisplayDate = campaignEntity.lastDisplayDate?.toDate() ?: return true
                // Integer division truncates, so 1,999 ms counts as 1 s. With a cap of 60, the
                // campaign is eligible only after 60 full seconds.
                val timeDifferenceSeconds = (currentDate.time - lastDisplayDate.time) / 1000 // Convert to seconds
                frequencyCap.value <= timeDifferenceSeconds
            }
        }
    }

    internal fun isWithinImpressionCap(campaign: PLYCampaign, displayCount: Int): Boolean {
        val window: ImpressionCap = campaign.impressionCap ?: return true

        return when (window.unit) {
            // Strict comparison, so a cap of 3 allows displays while the count is 0, 1 or 2.
            ImpressionUnit.DISPLAYS -> displayCount < window.value
        }
    }
}
