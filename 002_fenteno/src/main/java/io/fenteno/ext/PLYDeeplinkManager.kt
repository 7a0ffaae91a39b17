/*
 * Parses incoming app deeplinks whose host or a path segment is "ply", turns them into queued
 * PLYDeepLink commands, and dispatches them to show presentations, open a billing intent or start
 * a redemption. handle extracts the segments after the ply marker and sends redeem links straight
 * to the redemption manager. For any other link it builds a PLYDeepLink, appends it to waitingList
 * and calls openDeepLinks. openDeepLinks filters the queue against the allowDeeplink,
 * allowCampaigns and redemption-in-progress gates, then routes each eligible item, in a coroutine
 * under dispatchMutex, through sendDeeplinkView or openDeeplinkActivity. waitingList and
 * recentlyHandled are shared across threads, each guarded by synchronizing on itself, and
 * recentlyHandled suppresses repeats within a five-second window.
 */
package io.fenteno.ext

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import java.lang.ref.WeakReference
import java.security.MessageDigest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object PLYDeeplinkManager {

    /**
     * Upper bound on waitingList; once 50 are queued, enqueue evicts the oldest entry, so the 51st
     * deeplink replaces the first.
     */
    private const val MAX_QUEUE_SIZE = 50
    private const val REDEEM_SEGMENT = "redeem"
    /**
     * Keeps redemption keys apart from full-URI keys, since recentlyHandled holds both kinds.
     */
    private const val REDEEM_DEDUP_PREFIX = "redeem:"
    /**
     * An entry stamped at 1000 ms still counts as handled at 6000 ms (a difference of 5000 is not
     * greater than the TTL) and is evicted from 6001 ms on.
     */
    internal const val DEDUP_TTL_MS = 5_000L

    /**
     * Deeplinks waiting for dispatch, in arrival order; every access is wrapped in
     * synchronized(waitingList) because handle runs on the caller's thread while dispatch runs in
     * fentenoScope coroutines. Items that fail the gates stay here until a later openDeepLinks
     * call finds them eligible.
     */
    internal val waitingList = mutableListOf<PLYDeepLink>()

    // Serializes paywall dispatch so two near-simultaneous deeplinks are never dispatched at once.
    private val dispatchMutex = Mutex()

    /**
     * Activity used to display presentations; held weakly so the queue does not keep a finished
     * Activity alive, and replaced only when handle receives a non-null activity.
     */
    private var hostActivity: WeakReference<Activity>? = null

    // Dedup key (deeplink URI or redemption key) -> timestamp it was last handled.
    @VisibleForTesting
    internal val recentlyHandled = mutableMapOf<String, Long>()

    /**
     * Clears queued deeplinks, dedup timestamps and the stored activity; dispatch coroutines
     * already running are not stopped.
     */
    fun reset() {
        synchronized(waitingList) { waitingList.clear() }
        synchronized(recentlyHandled) { recentlyHandled.clear() }
        hostActivity = null
    }

    /**
     * The host match ignores case, but a path segment must be exactly "ply"; any exception from
     * Uri access counts as no match.
     */
    internal fun isFentenoUri(uri: Uri): Boolean {
        return try {
            "ply".equals(uri.host, ignoreCase = true) ||
                uri.pathSegments.contains("ply")
        } catch (e: Exception) {
            false
        }
    }

    private fun isPreviewDeeplink(deeplink: Uri): Boolean {
        return try {
            // Only the exact value "1" selects preview; "true" or "01" do not.
            deeplink.getQueryParameter("preview") == "1"
        } catch (e: Exception) {
            false
        }
    }

    @VisibleForTesting
    internal fun isRecentlyHandled(deeplink: Uri): Boolean = isKeyHandled(deeplink.toString())

    private fun isKeyHandled(key: String): Boolean {
        val now = System.currentTimeMillis()
        synchronized(recentlyHandled) {
            // Evict expired entries so the map stays bounded.
            recentlyHandled.entries.removeAll { now - it.value > DEDUP_TTL_MS }
            return recentlyHandled.containsKey(key)
        }
    }

    @VisibleForTesting
    internal fun markHandled(deeplink: Uri) = markKeyHandled(deeplink.toString())

    private fun markKeyHandled(key: String) {
        synchronized(recentlyHandled) {
            // Overwrites any earlier timestamp, restarting the window for that key.
            recentlyHandled[key] = System.currentTimeMillis()
        }
    }

    /**
     * Routes a Fenteno deeplink. Redemption deeplinks (`/ply/redeem/{token}`) are handed to the
     * redemption manager immediately and bypass the `allowDeeplink` / `allowCampaigns` gates.
     * All other deeplinks are queued for the gated dispatch path.
     */
    fun handle(deeplink: Uri, activity: Activity? = null): Boolean {
        if (!isFentenoUri(deeplink)) return false

        // Runs for any ply URI before the path is validated, so a link that later returns false is
        // still reported to the session manager as consumed.
        PLYSessionManager.markIntentDeeplinkConsumed(deeplink, activity)

        val segments = plySegments(deeplink) ?: return false

        if (segments.firstOrNull() == REDEEM_SEGMENT) {
            return handleRedemptionDeeplink(segments, deeplink, activity)
        }

        // Rapid re-handling guard — applies to non-redemption deeplinks only.
        if (isRecentlyHandled(deeplink)) {
            PLYLogger.internalLog("Deeplink ignored: the same deeplink was handled less than ${DEDUP_TTL_MS}ms ago ($deeplink).")
            return false
        }

        // Only a non-null activity replaces the stored one, and the old reference is cleared
        // first.
        if (activity != null) {
            hostActivity?.clear()
            hostActivity = WeakReference(activity)
        }

        // The preview mode applies only to flows and presentations; trigger_event always uses
        // DEFAULT, so events are never preview and stay gated by allowCampaigns.
        val displayMode = if (isPreviewDeeplink(deeplink)) {
            PLYPresentationDisplayMode.PREVIEW
        } else {
            PLYPresentationDisplayMode.DEFAULT
        }

        // An unknown first segment, or a builder returning null (for example a product link
        // without a product id), ends handle with false, and nothing is marked as handled.
        val deepLink = when (segments.firstOrNull()) {
            "trigger_event" -> event(segments, deeplink, PLYPresentationDisplayMode.DEFAULT)
            "update_billing" -> updateBilling(deeplink)
            "products" -> product(segments, deeplink)
            "placements" -> placement(segments, deeplink)
            "flows" -> flow(segments, deeplink, displayMode)
            "plans" -> plan(segments, deeplink)
            "presentations" -> presentation(segments, deeplink, displayMode)
            else -> null
        } ?: return false

        synchronized(waitingList) { enqueue(deepLink) }
        // Marking comes after enqueue, so only URIs that produced a PLYDeepLink start the dedup
        // window; true is returned even if the gates leave the item queued.
        markHandled(deeplink)
        openDeepLinks()
        return true
    }

    /**
     * With host "ply", path /presentations/abc gives [presentations, abc]. Otherwise, for path
     * /app/ply/products/p1/pr2, indexOf gives 1 and drop(2) gives [products, p1, pr2]. Null means
     * there is no marker or parsing failed.
     */
    private fun plySegments(deeplink: Uri): List<String>? {
        return try {
            if (deeplink.host == "ply") {
                deeplink.pathSegments
            } else {
                val index = deeplink.pathSegments.indexOf("ply")
                if (index == -1) null else deeplink.pathSegments.drop(index + 1)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to parse deeplink path segments", e)
            null
        }
    }

    /** True when [uri] is a Fenteno redemption deeplink (`/ply/redeem/{token}`). */
    internal fun isRedeemDeeplink(uri: Uri): Boolean {
        if (!isFentenoUri(uri)) return false
        val segments = plySegments(uri) ?: return false
        return segments.firstOrNull() == REDEEM_SEGMENT
    }

    /**
     * Hands a redemption deeplink to the redemption manager. Unlike other deeplinks, this is NOT
     * subject to `allowDeeplink` / `allowCampaigns` and never feeds the paywall [waitingList].
     * Rapid duplicates carrying the same token are ignored; the token is not logged.
     */
    private fun handleRedemptionDeeplink(
        segments: List<String>,
        deeplink: Uri,
        activity: Activity?,
    ): Boolean {
        // The token is the segment after "redeem", so /ply/redeem/abc yields "abc" and a bare
        // /ply/redeem is rejected.
        val token = segments.getOrNull(1)
        if (token.isNullOrEmpty()) {
            PLYLogger.internalLog("[Redemption] ignoring malformed redemption deeplink (missing token).", level = LogLevel.WARN)
            return false
        }
        val fingerprint = tokenFingerprint(token)

        PLYLogger.i("[Redemption] redemption deeplink detected.")

        // Dedupe at token granularity: rapid duplicates are ignored regardless of the rest of the URL.
        // The token itself is never logged; only a short deterministic fingerprint appears in logs.
        if (isKeyHandled(redemptionDedupKey(token))) {
            PLYLogger.internalLog("[Redemption] duplicate redemption deeplink ignored (token=$fingerprint).")
            return false
        }
        val auid = redemptionAuid(deeplink)
        // Marking happens before the redeem call, so a duplicate arriving while redeem runs is
        // already filtered.
        markKeyHandled(redemptionDedupKey(token))

        PLYLogger.internalLog("[Redemption] handing off to redemption manager (auid ${if (auid != null) "present" else "absent"}).")
        PLYManager.redemptionManager.redeem(token, auid, activity)
        return true
    }

    /** Optional `auid` query param carried on the redemption deeplink, or null when absent/blank. */
    private fun redemptionAuid(deeplink: Uri): String? = try {
        // takeIf turns an empty or whitespace-only auid into null, the same as an absent
        // parameter.
        deeplink.getQueryParameter("auid")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /**
     * The key holds only the token's SHA-256 hex, so the raw token is never stored in
     * recentlyHandled.
     */
    private fun redemptionDedupKey(token: String): String =
        "$REDEEM_DEDUP_PREFIX${sha256Hex(token)}"

    /** First 8 hex chars of the SHA-256 of [token]; deterministic, non-reversible, safe to log. */
    private fun tokenFingerprint(token: String): String = sha256Hex(token).take(8)

    private fun sha256Hex(value: String): String = try {
        // Each of the 32 digest bytes is formatted as two lowercase hex characters, giving a
        // 64-character string.
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        // Fall back to a weak deterministic value if the digest is unavailable.
        value.hashCode().toString()
    }

    /**
     * Pure queue-eligibility filter mirrored by the dispatch path: redemption-in-progress is an absolute
     * gate (nothing dispatched); campaigns (Event deeplinks) are gated by [allowCampaigns]; preview
     * deeplinks (Presentation/Flow) bypass the [allowDeeplink] gate; all other deeplinks by [allowDeeplink].
     */
    @VisibleForTesting
    internal fun eligibleDeeplinks(
        list: List<PLYDeepLink>,
        allowDeeplink: Boolean = Fenteno.allowDeeplink,
        allowCampaigns: Boolean = Fenteno.allowCampaigns,
        redemptionInProgress: Boolean = PLYManager.redemptionManager.isInProgress,
    ): List<PLYDeepLink> {
        // Redemption wins absolutely: no queued paywall deeplink is dispatched while a redemption is in
        // progress, even if a gate is currently open. The queue is kept (not discarded).
        if (redemptionInProgress) return emptyList()
        // Each group is checked against its own gate, and the result lists events first, then
        // preview items, then non-preview items, so dispatch order can differ from arrival order.
        // A queue [Presentation(default), Event, Flow(preview)] with allowDeeplink false and
        // allowCampaigns true yields [Event, Flow].
        val (events, others) = list.partition { it is PLYDeepLink.Event }
        return buildList {
            if (allowCampaigns) addAll(events)
            addAll(others.filter { isPreview(it) })
            if (allowDeeplink) addAll(others.filter { !isPreview(it) })
        }
    }

    fun openDeepLinks() {
        // Cheap check on the caller's thread; when nothing could be dispatched, no coroutine is
        // launched.
        val hasEligible = synchronized(waitingList) {
            // Warns only when a non-event, non-preview item is queued while allowDeeplink is off;
            // such items are kept in the queue.
            if (!Fenteno.allowDeeplink && waitingList.any { it !is PLYDeepLink.Event && !isPreview(it) }) {
                "To enable deeplinks/campaigns, first call Fenteno.allowDeeplink = true or use the Builder method .allowDeeplink(true)."
                    .toLog("https://sdk-docs.example/su/allow-deeplink", LogLevel.WARN)
            }
            // Redemption pauses paywall dispatch.
            if (PLYManager.redemptionManager.isInProgress) false
            else waitingList.any { deepLink ->
                if (deepLink is PLYDeepLink.Event) Fenteno.allowCampaigns
                else isPreview(deepLink) || Fenteno.allowDeeplink
            }
        }
        // This flag is only a hint; the list actually dispatched is recomputed below under the
        // mutex.
        if (!hasEligible) return

        fentenoScope.launch {
            dispatchMutex.withLock {
                // Re-evaluate at dispatch time under the mutex: consent/redemption state may have
                // flipped asynchronously while this call was queued, so only dispatch eligible deeplinks.
                val toDispatch = synchronized(waitingList) { eligibleDeeplinks(waitingList) }
                // Iterates over a separate list built by eligibleDeeplinks, since the handlers
                // remove each item from waitingList while the loop runs.
                toDispatch.forEach { deepLink ->
                    PLYLogger.i("Executing action $deepLink")
                    // When a uiHandler is set, Presentation, Event and Flow items go through
                    // sendDeeplinkView, so the handler can decide whether to display them;
                    // UpdateBilling items, and every item when no handler is set, go straight to
                    // openDeeplinkActivity.
                    if (Fenteno.uiHandler != null && (
                            deepLink is PLYDeepLink.Presentation ||
                                deepLink is PLYDeepLink.Event ||
                                deepLink is PLYDeepLink.Flow
                            )
                    ) {
                        sendDeeplinkView(deepLink)
                    } else {
                        openDeeplinkActivity(deepLink)
                    }
                }
            }
        }
    }

    // Drops the oldest entry when full. Caller must hold synchronized(waitingList)
    private fun enqueue(deepLink: PLYDeepLink) {
        // Keeps the size at most MAX_QUEUE_SIZE: at 50 entries the oldest is removed before the
        // new one is added.
        if (waitingList.size >= MAX_QUEUE_SIZE) {
            PLYLogger.w("Deeplink queue full ($MAX_QUEUE_SIZE), dropping oldest entry")
            waitingList.removeFirstOrNull()
        }
        waitingList.add(deepLink)
    }

    /*
     * use native intent
     */
    private fun updateBilling(deeplink: Uri): PLYDeepLink {
        // The whole deeplink URI becomes the intent URL, which openDeeplinkActivity later opens
        // with ACTION_VIEW.
        return PLYDeepLink.UpdateBilling(deeplink.toString())
    }

    private fun presentation(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        // segments is non-empty whenever handle calls this, since its first element selected the
        // branch.
        if (segments.isEmpty()) return null

        // presentationId is null for a bare /ply/presentations, and every query parameter reaches
        // the request as queryOptions via toRequest.
        val presentationId = segments.getOrNull(1)
        val query = queryParamsToMap(deeplink)
        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            displayMode = displayMode,
            query = query,
            source = deeplink.toString()
        )
    }

    private fun flow(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null
        // A missing flow id is accepted and becomes a request with a null flowId.
        val flowId = segments.getOrNull(1)
        return PLYDeepLink.Flow(
            flowId = flowId,
            displayMode = displayMode,
            source = deeplink.toString()
        )
    }

    private fun event(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null

        // Unlike the other builders, a missing event id rejects the link. A campaignIds value of
        // "a,b" gives [a, b], and an absent parameter gives an empty list.
        val eventId = segments.getOrNull(1) ?: return null
        val campaignIds = deeplink.getQueryParameter("campaignIds")?.split(",") ?: emptyList()
        return PLYDeepLink.Event(
            eventId = eventId,
            campaignIds = campaignIds,
            displayMode = displayMode,
            source = deeplink.toString()
        )
    }

    private fun placement(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null

        // Placement links set only placementId and source, so preview mode and query parameters
        // are not carried.
        val placementId = segments.getOrNull(1)

        return PLYDeepLink.Presentation(
            placementId = placementId,
            source = deeplink.toString()
        )
    }

    private fun product(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null

        val productId = segments.getOrNull(1)
        // Optional third segment: /ply/products/p1/pr2 asks for product p1 within presentation
        // pr2.
        val presentationId = segments.getOrNull(2)

        // A missing or empty product id rejects the link, so handle returns false.
        if (productId.isNullOrEmpty()) return null

        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            productId = productId,
            source = deeplink.toString()
        )
    }

    private fun plan(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null

        // Neither id is required, so a bare /ply/plans yields a request with both ids null.
        val planId = segments.getOrNull(1)
        val presentationId = segments.getOrNull(2)

        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            planId = planId,
            source = deeplink.toString()
        )
    }

    private fun toRequest(deepLink: PLYDeepLink): PLYPresentationRequest {
        // UpdateBilling and any other kind not listed get an empty request.
        return when (deepLink) {
            is PLYDeepLink.Presentation -> PLYPresentationRequest(
                placementId = deepLink.placementId,
                presentationId = deepLink.presentationId,
                productId = deepLink.productId,
                planId = deepLink.planId,
                queryOptions = deepLink.query,
            )
            is PLYDeepLink.Event -> PLYPresentationRequest(
                eventId = deepLink.eventId,
                campaignIds = deepLink.campaignIds,
            )
            is PLYDeepLink.Flow -> PLYPresentationRequest(flowId = deepLink.flowId)
            else -> PLYPresentationRequest()
        }
    }

    private fun resolveDisplayMode(deepLink: PLYDeepLink): PLYPresentationDisplayMode {
        // Only Presentation, Event and Flow carry a display mode; every other kind uses DEFAULT.
        return when (deepLink) {
            is PLYDeepLink.Presentation -> deepLink.displayMode
            is PLYDeepLink.Event -> deepLink.displayMode
            is PLYDeepLink.Flow -> deepLink.displayMode
            else -> PLYPresentationDisplayMode.DEFAULT
        }
    }

    /**
     * Events are never preview here, which is why eligibleDeeplinks and openDeepLinks gate them on
     * allowCampaigns alone.
     */
    private fun isPreview(deepLink: PLYDeepLink): Boolean = when (deepLink) {
        is PLYDeepLink.Presentation -> deepLink.displayMode == PLYPresentationDisplayMode.PREVIEW
        is PLYDeepLink.Flow -> deepLink.displayMode == PLYPresentationDisplayMode.PREVIEW
        else -> false
    }

    /*
    * return presentation to caller
    */
    @VisibleForTesting
    internal suspend fun sendDeeplinkView(deeplink: PLYDeepLink) {
        // The item is removed before fetching, so it leaves the queue even if the fetch fails or
        // the handler never displays it, and a later dispatch does not pick it up again.
        synchronized(waitingList) { waitingList.remove(deeplink) }
        // A thrown exception or a null result ends the call and drops the deeplink.
        val presentation = try {
            val request = toRequest(deeplink)
            val displayMode = resolveDisplayMode(deeplink)
            Fenteno.fetchAsyncPresentationInternal(request, displayMode)
        } catch (e: Exception) {
            PLYLogger.e("Error fetching presentation for deeplink ${deeplink.source}; dropping it", e)
            null
        } ?: return

        // The opened event is sent before the handler decides; openDeeplinkActivity skips its own
        // event when given this presentation, so the event is emitted once.
        PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deeplink.source, presentation))

        // The presentation is shown only if the handler invokes the callback, and then through
        // openDeeplinkActivity with the already loaded presentation, so there is no second fetch.
        Fenteno.uiHandler?.onPresentation(presentation) {
            fentenoScope.launch {
                openDeeplinkActivity(deeplink, presentation)
            }
        }
    }

    /*
     * Fetches the presentation when needed and displays it, or opens the billing intent.
     */
    @VisibleForTesting
    internal suspend fun openDeeplinkActivity(deepLink: PLYDeepLink, presentationLoaded: PLYPresentationBase.Loaded? = null) {
        // A non-null presentationLoaded means sendDeeplinkView already fetched and reported this
        // presentation.
        var presentation: PLYPresentationBase.Loaded? = presentationLoaded

        if (deepLink is PLYDeepLink.Presentation ||
            deepLink is PLYDeepLink.Flow ||
            deepLink is PLYDeepLink.Event
        ) {
            // A fetch failure, a null result, or a DEACTIVATED or CLIENT type removes the item and
            // returns with no display and no event.
            if (presentation == null) {
                presentation = try {
                    val request = toRequest(deepLink)
                    val displayMode = resolveDisplayMode(deepLink)
                    Fenteno.fetchAsyncPresentationInternal(request, displayMode)
                } catch (e: Exception) {
                    PLYLogger.e("Error fetching presentation", e)
                    synchronized(waitingList) { waitingList.remove(deepLink) }
                    return
                }
            }
            if (presentation == null) {
                synchronized(waitingList) { waitingList.remove(deepLink) }
                return
            }
            if (presentation.type == PLYPresentationType.DEACTIVATED || presentation.type == PLYPresentationType.CLIENT) {
                synchronized(waitingList) { waitingList.remove(deepLink) }
                return
            }
        }

        // Skipped for preloaded presentations to avoid a second DeepLinkOpened; for UpdateBilling,
        // presentation is still null here.
        if (presentationLoaded == null) {
            PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deepLink.source, presentation))
        }

        // Prefers the stored Activity and falls back to safeContext when none is stored or it was
        // collected.
        val activity = hostActivity?.get() ?: PLYManager.safeContext

        if (deepLink is PLYDeepLink.UpdateBilling) {
            // The billing intent uses safeContext, not the stored Activity, and
            // FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context. If safeContext is
            // null nothing opens, but the item is still removed.
            PLYManager.safeContext?.let {
                it.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(deepLink.intentUrl)
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                )
            }
            synchronized(waitingList) { waitingList.remove(deepLink) }
        } else {
            // This global flag is set for every non-billing item, even when no activity is
            // available for display.
            PLYEvent.isFromDeeplink = true
            synchronized(waitingList) { waitingList.remove(deepLink) }
            activity?.let {
                // Display happens only when both a context and a presentation exist.
                presentation?.display(it)
            }
        }
    }

    /**
     * Parses the raw encoded query by hand: "a=1&b&c=x%3Dy" yields {a=1, b="", c=x=y}, because
     * each pair splits at its first '=' and both sides are decoded only after splitting. Empty
     * pieces from "&&" are skipped, and for a repeated key the last value wins.
     */
    internal fun queryParamsToMap(deeplink: Uri): Map<String, String> {
        return try {
            deeplink.encodedQuery?.let { query ->
                query.split("&")
                    .filter { it.isNotBlank() }
                    .associate {
                        val parts = it.split("=", limit = 2)
                        val key = Uri.decode(parts[0])
                        val value = if (parts.size > 1) Uri.decode(parts[1]) else ""
                        key to value
                    }
            } ?: emptyMap()
        } catch (e: Exception) {
            PLYLogger.e("Error parsing deeplink query parameters", e)
            emptyMap()
        }
    }

}
