/*
 * Turns incoming Uris that carry a "ply" host or path segment into queued PLYDeepLink entries,
 * then acts on that queue by showing presentations, flows, event presentations, the subscription
 * list or the cancellation survey, or by forwarding a billing-update URL. handle picks a builder
 * from the first segment after "ply". Each builder appends to waitingList, and openDeepLinks runs
 * only when one succeeds. openDeepLinks snapshots the queue under a mutex in fentenoScope and
 * routes each entry either to sendDeeplinkView, when a uiHandler is set and the entry is a
 * presentation, event or flow, or to openDeeplinkActivity. Entries leave the queue as they are
 * shown or dropped, or in a batch three seconds after each pass.
 */
package io.fenteno.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import io.fenteno.common.fentenoScope
import io.fenteno.common.toLog
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.views.PLYActivity
import java.lang.ref.WeakReference
import java.util.Collections
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object PLYDeeplinkManager {

    /**
     * Held weakly so a stored activity can still be collected. It is replaced only when handle
     * receives a non-null activity, and openDeeplinkActivity falls back to PLYManager.safeContext
     * when it is unset or cleared.
     */
    private var hostActivity: WeakReference<Activity>? = null

    /**
     * handle appends on the caller's thread while the coroutine in openDeepLinks reads and removes
     * entries, so the list is synchronized. Iterating it still needs an explicit synchronized
     * block, as openDeepLinks does when it copies the list.
     */
    internal val waitingList: MutableList<PLYDeepLink> = Collections.synchronizedList(mutableListOf<PLYDeepLink>())
    /**
     * Serializes passes of openDeepLinks, including the three-second wait before removal. A second
     * pass therefore snapshots the list only after the first pass has removed its own entries.
     */
    private val mutex = Mutex()

    /**
     * Handle deeplinks from external source
     * @param deeplink deeplink uri
     * @param activity optional activity to be used for starting Fenteno ui if not provided default activity will be used
     */
    fun handle(deeplink: Uri, activity: Activity? = null) : Boolean {
        if(deeplink.host.equals("ply") || deeplink.pathSegments.contains("ply")) {
            // Without an activity argument, the previously stored activity, if any, stays in use.
            if (activity != null) {
                hostActivity?.clear()
                this.hostActivity = WeakReference(activity)
            }

            val segments = try {
                if (deeplink.host.equals("ply")) {
                    deeplink.pathSegments
                } else {
                    val index = deeplink.pathSegments.indexOf("ply")
                    // Guard for the branch where the host is not "ply"; the outer condition has
                    // already matched a "ply" segment in that case.
                    if (index == -1) {
                        return false
                    }
                    deeplink.pathSegments.drop(index + 1)
                }
            } catch (e: Exception) {
                PLYLogger.e("Unable to parse deeplink $deeplink", e)
                return false
            }

            // Initialize to false by default
            var handled = false
            var deeplinkType: PLYUIViewType? = null
            // A Uri ending at "ply" gives empty segments, so firstOrNull is null, no branch runs
            // and handled stays false.
            when(segments.firstOrNull()) {
                "presentations" -> {
                    handled = presentation(segments, deeplink, PLYPresentationDisplayMode.DEFAULT)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "flows" -> {
                    handled = flow(segments, deeplink, PLYPresentationDisplayMode.DEFAULT)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "plans" -> {
                    handled = plan(segments, deeplink)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "products" -> {
                    handled = product(segments, deeplink)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "trigger_event" -> {
                    handled = event(segments, deeplink, PLYPresentationDisplayMode.DEFAULT)
                    deeplinkType = PLYUIViewType.EVENT_PRESENTATION
                }
                "placements" -> {
                    handled = placement(segments, deeplink)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "subscriptions" -> {
                    handled = subscriptions(deeplink)
                    deeplinkType = PLYUIViewType.SUBSCRIPTION_LIST
                }
                "cancellation_survey" -> {
                    handled = cancellationSurvey(segments, deeplink)
                    deeplinkType = PLYUIViewType.CANCELLATION_PAGE
                }
                //Presentation and SDK display mode set to PREVIEW
                "presentations_preview" -> {
                    handled = presentation(segments, deeplink, PLYPresentationDisplayMode.PREVIEW)
                    deeplinkType = PLYUIViewType.PRESENTATION
                }
                "update_billing" -> {
                    handled = updateBilling(deeplink)
                }
            }
            // Unrecognized first segments and builders that reject their input leave the queue
            // untouched and make handle return false.
            if (handled) {
                openDeepLinks()
            }

            return handled
        }
        return false
    }

    /**
     * @suppress
     */
    fun openDeepLinks() {
        // While deeplinks are disallowed, queued entries are kept, so a later call made after
        // enabling them processes the backlog.
        if(Fenteno.allowDeeplink.not()){
            "To enable deeplinks/campaigns, first call Fenteno.allowDeeplink = true or use the Builder method .allowDeeplink(true)."
                .toLog(link = "https://fenteno.io/su/OnTXIWhk", level = LogLevel.WARN)
            return
        }
        fentenoScope.launch {
            mutex.withLock {
                // Copies the list under its own lock so the loop below can run while handle keeps
                // appending.
                val waitingListDeeplinks = synchronized(waitingList) { waitingList.toList() }
                waitingListDeeplinks.forEach { deepLink ->
                    PLYLogger.i("Executing action $deepLink")
                    // Only presentation, event and flow entries can go through the host's
                    // uiHandler; every other type, or any entry when no uiHandler is set, opens
                    // directly.
                    if(Fenteno.uiHandler != null && (deepLink is PLYDeepLink.Presentation || deepLink is PLYDeepLink.Event || deepLink is PLYDeepLink.Flow)){
                        sendDeeplinkView(deepLink)
                    } else {
                        openDeeplinkActivity(deepLink)
                    }
                }
                // Entries added during the delay are not in the snapshot, so they survive this
                // removal. Removing entries that openDeeplinkActivity already removed has no
                // effect.
                withContext(Dispatchers.Default){
                    delay(3.seconds) // Wait for 3 seconds before removing the handled deeplinks from the waiting list
                    waitingList.removeAll(waitingListDeeplinks)
                }
            }
        }
    }

    private fun updateBilling(deeplink: Uri) : Boolean {
        waitingList.add(
            PLYDeepLink.UpdateBilling(
                intentUrl = deeplink.toString()
            )
        )
        return true
    }

    private fun cancellationSurvey(
        segments: List<String>,
        deeplink: Uri
    ): Boolean {
        // A product id is taken only when there are exactly two segments: [cancellation_survey,
        // p1] gives "p1", while [cancellation_survey] or three segments give null.
        val productId = if(segments.size == 2) {
            segments.lastOrNull()
        } else {
            null
        }
        waitingList.add(
            PLYDeepLink.CancellationSurvey(
                productVendorId = productId,
                intentUrl = deeplink.toString()
            )
        )
        return true
    }

    private fun presentation(segments: List<String>, deeplink: Uri, displayMode: PLYPresentationDisplayMode): Boolean {
        // segments always starts with the matched keyword, so this holds when called from handle.
        // getOrNull(1) is null for a bare [presentations], which queues a presentation with no id.
        if(segments.isNotEmpty()) {
            val presentationId = segments.getOrNull(1)
            val map = queryParamsToMap(deeplink)
            waitingList.add(PLYDeepLink.Presentation(presentationId = presentationId, query = map, intentUrl = deeplink.toString(), displayMode = displayMode))
            return true
        }
        return false
    }

    private fun flow(segments: List<String>, deeplink: Uri, displayMode: PLYPresentationDisplayMode): Boolean {
        if(segments.isNotEmpty()) {
            val flowId = segments.getOrNull(1)
            waitingList.add(PLYDeepLink.Flow(flowId = flowId, intentUrl = deeplink.toString(), displayMode = displayMode))
            return true
        }
        return false
    }

    private fun event(segments: List<String>, deeplink: Uri, displayMode: PLYPresentationDisplayMode): Boolean {
        if(segments.isNotEmpty()) {
            // An event id is required: [trigger_event] alone returns false and queues nothing.
            val event = segments.getOrNull(1)?: return false
            // For example, campaignIds=a,b gives [a, b], and an absent parameter gives an empty
            // list. An empty value gives a list holding one empty string.
            val campaignIds = deeplink.getQueryParameter("campaignIds")?.split(",") ?: emptyList()
            waitingList.add(PLYDeepLink.Event(eventId = event, campaignIds = campaignIds, intentUrl = deeplink.toString(), displayMode = displayMode))
            return true
        }
        return false
    }

    private fun placement(segments: List<String>, deeplink: Uri): Boolean {
        if(segments.isNotEmpty()) {
            val placementId = segments.getOrNull(1)
            // No display mode is passed, so the entry uses the Presentation type's default.
            waitingList.add(PLYDeepLink.Presentation(placementId = placementId, intentUrl = deeplink.toString()))
            return true
        }
        return false
    }

    private fun product(segments: List<String>, deeplink: Uri): Boolean {
        if(segments.isNotEmpty()) {
            val productId = segments.getOrNull(1)
            val presentationId = segments.getOrNull(2)
            // Unlike plan, a product id is required: [products, p1, pres2] queues product p1 with
            // presentation pres2, while [products] returns false.
            if (productId.isNullOrEmpty()) return false
            waitingList.add(PLYDeepLink.Presentation(productId = productId, presentationId = presentationId, intentUrl = deeplink.toString()))
            return true
        }
        return false
    }

    private fun plan(segments: List<String>, deeplink: Uri): Boolean {
        if(segments.isNotEmpty()) {
            // The plan id and the presentation id may each be null when their segments are
            // missing.
            val planId = segments.getOrNull(1)
            val presentationId = segments.getOrNull(2)
            waitingList.add(PLYDeepLink.Presentation(planId = planId, presentationId = presentationId, intentUrl = deeplink.toString()))
            return true
        }
        return false
    }

    private fun subscriptions(deeplink: Uri): Boolean {
        waitingList.add(
            PLYDeepLink.Subscriptions(
                intentUrl = deeplink.toString()
            )
        )
        return true
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal suspend fun sendDeeplinkView(deeplink: PLYDeepLink) {
        // Maps each entry's fields onto fetch properties. The else branch only yields empty
        // properties, since openDeepLinks sends just the three handled types here.
        val presentationProperties =  when(deeplink) {
            is PLYDeepLink.Presentation -> PLYPresentationProperties(
                placementId = deeplink.placementId,
                presentationId = deeplink.presentationId,
                productId = deeplink.productId,
                planId = deeplink.planId,
                queryParams = deeplink.query
            )
            is PLYDeepLink.Event -> PLYPresentationProperties(
                campaignIds = deeplink.campaignIds,
                event = deeplink.eventId
            )
            is PLYDeepLink.Flow -> PLYPresentationProperties(
                flowId = deeplink.flowId
            )
            else -> {
                PLYPresentationProperties()
            }
        }

        // Only Presentation and Event carry their own mode into the fetch; every other type, Flow
        // included, uses DEFAULT.
        val displayMode = when (deeplink) {
            is PLYDeepLink.Presentation -> deeplink.displayMode
            is PLYDeepLink.Event -> deeplink.displayMode
            else -> PLYPresentationDisplayMode.DEFAULT
        }

        // A failed fetch becomes null, so nothing is shown and no event is sent; the entry then
        // leaves the queue only by the batch removal in openDeepLinks.
        val presentationLoaded =  try {
            Fenteno.fetchAsyncPresentation(
                presentationProperties = presentationProperties,
                displayMode = displayMode,
            )
        } catch (e: Exception) {
            PLYLogger.e("Error fetching presentation", e)
            null
        }

        if(presentationLoaded != null) {
            // The opened event is recorded here, before the host decides; openDeeplinkActivity
            // skips its own event when it receives this presentation.
            PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deeplinkUrl = deeplink.source, presentation = presentationLoaded))

            // The host app decides whether and when to show the presentation. Its open callback
            // reuses the fetched presentation, so openDeeplinkActivity makes no second fetch.
            Fenteno.uiHandler?.onPresentation(
                presentation = presentationLoaded,
                open = {
                    fentenoScope.launch {
                        openDeeplinkActivity(deeplink, presentationLoaded)
                    }
                }
            )
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal suspend fun openDeeplinkActivity(deepLink: PLYDeepLink, presentationLoaded: PLYPresentation? = null) {
        // Only presentation, flow and event entries need a presentation; the other types keep
        // whatever was passed in, normally null.
        val presentationToShow: PLYPresentation? = if(deepLink is PLYDeepLink.Presentation
            || deepLink is PLYDeepLink.Flow
            || deepLink is PLYDeepLink.Event
        ) {
            // Shadows the parameter so a missing presentation can be fetched locally, while the
            // later null check still sees the original argument.
            var presentationLoaded = presentationLoaded
            if(presentationLoaded == null){
                presentationLoaded = try {

                    val presentationProperties = when(deepLink) {
                        is PLYDeepLink.Presentation -> PLYPresentationProperties(
                            placementId = deepLink.placementId,
                            presentationId = deepLink.presentationId,
                            productId = deepLink.productId,
                            planId = deepLink.planId,
                            queryParams = deepLink.query
                        )
                        is PLYDeepLink.Event -> PLYPresentationProperties(
                            campaignIds = deepLink.campaignIds,
                            event = deepLink.eventId
                        )
                        is PLYDeepLink.Flow -> PLYPresentationProperties(
                            flowId = deepLink.flowId
                        )
                        else -> PLYPresentationProperties()
                    }

                    val displayMode = when (deepLink) {
                        is PLYDeepLink.Presentation -> deepLink.displayMode
                        is PLYDeepLink.Event -> deepLink.displayMode
                        else -> PLYPresentationDisplayMode.DEFAULT
                    }

                    Fenteno.fetchAsyncPresentation(
                        presentationProperties = presentationProperties,
                        displayMode = displayMode,
                    )
                } catch (e: Exception) {
                    // On a failed fetch, the entry is dropped from the queue and nothing is
                    // opened.
                    PLYLogger.e("Error fetching presentation", e)
                    waitingList.remove(deepLink)
                    return
                }
            }
            // Deactivated and client-typed presentations are never displayed from a deeplink and
            // are dropped. A null fetch result passes through as null.
            if(presentationLoaded?.type == PLYPresentationType.DEACTIVATED || presentationLoaded?.type == PLYPresentationType.CLIENT){
                waitingList.remove(deepLink)
                return
            } else {
                presentationLoaded
            }
        } else {
            presentationLoaded
        }

        // Only the cancellation survey and subscription branches below put this type into the
        // activity properties.
        val type = when(deepLink) {
            is PLYDeepLink.Presentation -> PLYUIViewType.PRESENTATION
            is PLYDeepLink.CancellationSurvey -> PLYUIViewType.CANCELLATION_PAGE
            is PLYDeepLink.Subscriptions -> PLYUIViewType.SUBSCRIPTION_LIST
            is PLYDeepLink.Flow -> PLYUIViewType.FLOW
            is PLYDeepLink.Event -> PLYUIViewType.EVENT_PRESENTATION
            else -> null
        }

        // A presentation passed in means sendDeeplinkView already sent this event, so the event is
        // sent only when none was provided, keeping it to one per entry.
        if(presentationLoaded == null){
            PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deeplinkUrl = deepLink.source, presentation = presentationToShow))
        }

        // The stored host activity is preferred; otherwise a non-activity context is used, which
        // needs the new-task flag below.
        val activity: Context? = hostActivity?.get() ?: PLYManager.safeContext

        // Cancellation survey and subscription entries are not removed here; they leave the queue
        // through the batch removal in openDeepLinks.
        when(deepLink) {
            is PLYDeepLink.CancellationSurvey,
            is PLYDeepLink.Subscriptions -> {
                PLYEvent.setFromDeeplink(true)
                activity?.let {
                    // The intent is built with PLYManager.requireContext, but it is started from
                    // the resolved context.
                    val intent = PLYActivity.newIntent(
                        context = PLYManager.requireContext(),
                        properties = PLYActivity.Properties(
                            type = type,
                            presentation = presentationToShow
                        )
                    )
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (it !is Activity) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    it.startActivity(intent)
                }
            }
            is PLYDeepLink.UpdateBilling -> {
                // Forwards the original deeplink URL as a view intent from the stored context,
                // always in a new task. Nothing is started when no context is available, but the
                // entry is still removed.
                PLYManager.safeContext?.let {
                    val handlerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.intentUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    it.startActivity(handlerIntent)
                }
                waitingList.remove(deepLink)
            }
            else -> {
                // Presentation, flow and event entries are removed before display. A null
                // presentation, for example from a null fetch result, shows nothing.
                PLYEvent.setFromDeeplink(true)
                waitingList.remove(deepLink)
                if(presentationToShow != null){
                    presentationToShow.display(activity)
                }
            }
        }
    }

    /**
     * @suppress
     */
    fun queryParamsToMap(deeplink: Uri): Map<String, String> {
        // Splits the raw query on "&", drops blank pieces and decodes each key and value
        // separately, so encoded separators inside values survive. For example,
        // "a=1&b=x%20y&c&&a=2&t=u=v" gives a=2 (the last duplicate wins), b="x y", c="" and
        // t="u=v", because of the two-part limit. A Uri with no query gives an empty map, and any
        // parsing exception is logged and also gives an empty map.
        try {
            return deeplink.encodedQuery
                ?.split("&")
                ?.asSequence()
                ?.filterNot { it.isBlank() }
                ?.associate {
                    val parts = it.split("=", limit = 2)
                    val key = Uri.decode(parts[0])
                    val value = if (parts.size > 1) Uri.decode(parts[1]) else ""
                    key to value
                } ?: emptyMap()
        } catch (e: Exception) {
            PLYLogger.e("Error parsing deeplink query parameters", e)
            return emptyMap()
        }
    }

}
