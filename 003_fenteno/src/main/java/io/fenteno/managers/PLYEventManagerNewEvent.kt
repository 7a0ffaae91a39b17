/*
 * Handles one new event end to end. It drops the event once its per-session send limit is reached,
 * and decides whether it may trigger campaigns. It then runs the main-thread handling first,
 * stores the event when it is tracked and analytics are allowed, and feeds it to the campaign
 * manager. Presentation view and close timestamps are updated next. Finally it sends a batch at
 * once for high-priority events or a first load from storage, and makes sure the periodic sending
 * task is running.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.network.toEventDto
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processNewEvent(event: PLYEvent) {
    PLYLogger.d("Event ${event.name} - ${event.id}")
    PLYLogger.d(event.properties.toString(), null, false)

    // The check runs before anything is logged as processed, so a rejected event is neither stored
    // nor shown to campaigns.
    if (!PLYEventManager.canTriggerEvent(event)) {
        PLYLogger.d("Max send count per session reached, event ${event.name} - ${event.id} will not be processed.")
        return
    }

    val shouldTriggerCampaign = when (event) {
        is PLYEvent.AppInstalled -> {
            // An AppInstalled event triggers campaigns only when its creation timestamp falls on
            // today's date; a missing timestamp or a null parsed date yields false.
            val eventDate = event.properties.eventCreatedAt?.let { DateUtils.toDate(it) }
            eventDate?.let { DateUtils.isSameDay(it, Date()) } ?: false
        }
        else -> true
    }

    // This switches to the main dispatcher and waits for it to finish before storage and campaign
    // work begin.
    withContext(Dispatchers.Main) {
        newEventOnMain(shouldTriggerCampaign, event)
    }

    with(PLYManager) {
        val isHighPriorityEvent =
                storage.configuration.highPriorityEvents.contains(event.name)

        /**
         * Do not store events if missing from tracked events list or if analytics are disallowed
         */
        val isTrackedEvent =
                storage.trackedEvents?.contains(event.name) == true &&
                        !privacyManager.disallowAnalytics()

        if (isTrackedEvent) {
            val trackUserAttributesEvent =
                    storage.configuration.userAttributesTrackedEvents.contains(event.name)

            // Events listed in userAttributesTrackedEvents are stored with the current user
            // attributes and session data attached; other tracked events are stored bare.
            if (trackUserAttributesEvent) {
                PLYEventManager.eventStorage.addEvent(
                    event.toEventDto(
                        userAttributes = PLYUserDataStorage.userAttributes,
                        sessionData = PLYSessionManager.sessionStorageToMap()
                    ),
                    isHighPriorityEvent
                )
            } else {
                PLYEventManager.eventStorage.addEvent(event.toEventDto(), isHighPriorityEvent)
            }
        }
        if (shouldTriggerCampaign) {
            PLYCampaignManager.processEvent(event, storage.configuration.triggers, storage.configuration.campaigns)
        }
        // One timestamp is shared by the view and close updates so that the records of a single
        // event match.
        val now = DateUtils.getCurrentDate()

        //update view counts date
        when (event.name) {
            "PRESENTATION_VIEWED" -> {
                PLYUserDataStorage.onPresentationDisplayed(event, now)
                PLYUserDataStorage.onCampaignDisplayed(event, now)
            }
            "PRESENTATION_CLOSED" -> {
                PLYUserDataStorage.onPresentationClosed(event, now)
            }
        }
        // Events are loaded from storage only once. The value returned by that first load decides,
        // together with the high-priority flag, whether a batch is sent right away.
        val needsToFetchEvents = if (!PLYEventManager.eventStorage.eventsLoaded) {
            PLYEventManager.loadEventsInStorage()
        } else {
            false
        }
        if (isHighPriorityEvent || needsToFetchEvents) {
            PLYEventManager.sendEventsBatch()
        }
        // This runs after every processed event, including untracked ones, so that a stopped
        // periodic task can be restarted.
        PLYEventManager.startPeriodicTaskIfNeeded()
    }
}
