/*
 * Models each SDK event as a subclass of a sealed class whose constructor takes a snapshot of its
 * properties when the event is made. It first builds the common fields from manager and session
 * state, then runs a per-event lambda that adds or overrides fields on that snapshot. The
 * companion holds state shared by all events: the last content id, the carousels on screen and the
 * discount referents recorded by paywall texts. The lambdas read this state, so it must be set
 * before the event that should carry it is created. Events that carry a presentation go through
 * withPresentation, which matches its plans to the loaded products and attaches any recorded
 * discount referent.
 */
package io.fenteno.ext

import android.os.Build
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYEventProperties
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYEventPropertyPlan
import io.fenteno.models.PLYPlan
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.models.presentation.PresentationDisplayMethod
import java.util.Date
import java.util.UUID
import kotlin.time.Duration

/**
 * An event of the SDK. Each one goes to the app's [EventListener], may trigger a campaign, and is
 * sent to the tracking host when its [name] is among the configuration's `tracked_events`
 * (at once when it is among `high_priority_events`).
 *
 * @property name the wire name the tracking host receives, e.g. `PRESENTATION_VIEWED`.
 * @property properties the properties sent with it, taken when the event is made.
 */
sealed class PLYEvent(
    val name: String,
    fill: PLYEventProperties.() -> PLYEventProperties = { this },
) {

    /** Unique id of this event, acknowledged by the tracking host. */
    val id: String = UUID.randomUUID().toString()

    // Built in the base constructor, so the fill lambda runs before any subclass init block. The
    // lambda reaches the subclass's constructor parameters by capturing them, not through the
    // subclass fields.
    val properties: PLYEventProperties = commonProperties(name).fill()

    /** How many times the event may be processed in one session; null is no limit. */
    internal open val maxSendCountPerSession: Int? = null

    // Gives only the name and id, so a logged event does not print its property payload.
    override fun toString(): String = "PLYEvent($name, $id)"

    /** Sent once, on the first start of the SDK after the app is installed. */
    object AppInstalled : PLYEvent("APP_INSTALLED", {
        /**
         * As an object, AppInstalled is built once, on first access. Its id, timestamps and
         * install dates then stay fixed for the rest of the process, and the install time equals
         * the event's own creation time.
         */
        copy(appInstalledAt = eventCreatedAt, appInstalledAtMs = eventCreatedAtMs)
    })

    /** Sent at the start of each session, once per session. */
    class AppStarted : PLYEvent("APP_STARTED") {
        // Overrides the base null, so a second AppStarted in the same session is past the limit.
        override val maxSendCountPerSession: Int = 1
    }

    // Replaces the vendor user id that commonProperties read from storage, even when userId is
    // null.
    class UserLoggedIn(val userId: String?) : PLYEvent("USER_LOGGED_IN", { copy(userId = userId) })

    // Unlike login, a null id keeps the vendor user id that was read from storage when the event
    // was made.
    class UserLoggedOut(val userId: String?) : PLYEvent("USER_LOGGED_OUT", { copy(userId = userId ?: this.userId) })

    /**
     * A presentation was shown.
     *
     * @property loadingTime how long the presentation request took, in milliseconds.
     * @property displayDuration time from the launch of the screen to its display.
     * @property renderingDuration time spent rendering the screen.
     */
    class PresentationViewed internal constructor(
        val loadingTime: Long? = null,
        val displayDuration: Duration? = null,
        val renderingDuration: Duration? = null,
        val displayMethod: PresentationDisplayMethod? = null,
        val presentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("PRESENTATION_VIEWED", {
        // The screen display time is the event's creation time. Carousels are copied from the
        // shared list at this moment, and an empty list becomes null.
        withPresentation(presentation).copy(
            paywallRequestDurationInMs = loadingTime,
            screenDisplayedAt = eventCreatedAt,
            screenDisplayedAtMs = eventCreatedAtMs,
            carousels = PLYEvent.carousels.toList().takeIf { it.isNotEmpty() },
        )
    }) {
        // Runs after the base constructor has already built properties, so this event took its
        // contentId straight from the presentation.
        init {
            // Stored only when the presentation has a content id; a null content id leaves the
            // previous value in place.
            presentation?.contentId?.let { PLYEvent.contentId = it }
        }
    }

    class PresentationClosed(val presentation: PLYPresentationBase.Loaded? = null) :
        PLYEvent("PRESENTATION_CLOSED", { withPresentation(presentation) })

    // Takes vendor ids rather than presentation objects, so no plan matching runs for this event.
    class PresentationSelected(val presentationVendorId: String?, val previousPresentationVendorId: String?) :
        PLYEvent("PRESENTATION_SELECTED", {
            copy(selectedPresentation = presentationVendorId, previousSelectedPresentation = previousPresentationVendorId)
        })

    class PlanSelected(val selectedPlanVendorId: String?) :
        PLYEvent("PLAN_SELECTED", { copy(selectedPlan = selectedPlanVendorId) })

    // The select id goes into the generic type property.
    class OptionsSelected(
        val selectId: String,
        val optionIds: List<String>,
        val displayedOptionIds: List<String>,
        val presentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("OPTIONS_SELECTED", { withPresentation(presentation).copy(type = selectId) })

    class OptionsValidated(
        val selectId: String,
        val optionIds: List<String>,
        val displayedOptionIds: List<String>,
        val presentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("OPTIONS_VALIDATED", { withPresentation(presentation).copy(type = selectId) })

    /** A carousel was swiped to [selectedSlide] (1-based). */
    class CarouselSlideSwiped(val selectedSlide: Int) :
        PLYEvent("CAROUSEL_SLIDE_SWIPED", { copy(carousels = PLYEvent.carousels.toList().takeIf { it.isNotEmpty() }) })

    // The url goes into linkIdentifier, the same field the web checkout events use for their URLs.
    class LinkOpened(val url: String?) : PLYEvent("LINK_OPENED", { copy(linkIdentifier = url) })

    // The deeplink goes into its own deeplinkIdentifier field, not linkIdentifier.
    class DeepLinkOpened(val deeplinkUrl: String?, val presentation: PLYPresentationBase.Loaded? = null) :
        PLYEvent("DEEP_LINK_OPENED", { withPresentation(presentation).copy(deeplinkIdentifier = deeplinkUrl) })

    class LoginTapped : PLYEvent("LOGIN_TAPPED")

    class PromocodeTapped : PLYEvent("PROMOCODE_TAPPED")

    class RestoreTapped : PLYEvent("RESTORE_TAPPED")

    class RestoreStarted : PLYEvent("RESTORE_STARTED")

    // The selected plan comes from planVendorId, while the presentation fields and purchasable
    // plans come from purchasedPresentation.
    class PurchaseTapped(
        val planVendorId: String?,
        val promoOfferVendorId: String? = null,
        val purchasedPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("PURCHASE_TAPPED", { withPresentation(purchasedPresentation).copy(selectedPlan = planVendorId) })

    class PurchaseCancelled : PLYEvent("PURCHASE_CANCELLED")

    class InAppPurchased(
        val planVendorId: String?,
        val offerVendorId: String? = null,
        val lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("IN_APP_PURCHASED", { withPresentation(lastPurchasedActionPresentation).copy(selectedPlan = planVendorId) })

    class InAppPurchaseFailed(
        val error: PLYError?,
        val planVendorId: String? = null,
        val offerVendorId: String? = null,
        val lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("IN_APP_PURCHASE_FAILED", {
        // errorMessage is null when error is null or has no message.
        withPresentation(lastPurchasedActionPresentation).copy(selectedPlan = planVendorId, errorMessage = error?.message)
    })

    class ReceiptCreated(
        val planVendorId: String? = null,
        val offerVendorId: String? = null,
        val lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_CREATED", { withPresentation(lastPurchasedActionPresentation).copy(selectedPlan = planVendorId) })

    class ReceiptValidated(
        val planVendorId: String? = null,
        val offerVendorId: String? = null,
        val lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_VALIDATED", { withPresentation(lastPurchasedActionPresentation).copy(selectedPlan = planVendorId) })

    // Built like InAppPurchaseFailed, but with no offer id parameter.
    class ReceiptFailed(
        val error: PLYError?,
        val planVendorId: String? = null,
        val lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_FAILED", {
        withPresentation(lastPurchasedActionPresentation).copy(selectedPlan = planVendorId, errorMessage = error?.message)
    })

    class StoreProductFetchFailed(val errorMessage: String?) :
        PLYEvent("STORE_PRODUCT_FETCH_FAILED", { copy(errorMessage = errorMessage) })

    // type holds the checkout provider and linkIdentifier holds the URL.
    class WebCheckoutTapped(val provider: String?, val url: String?) :
        PLYEvent("WEB_CHECKOUT_TAPPED", { copy(type = provider, linkIdentifier = url) })

    class WebCheckoutOpenedInWebBrowser(val provider: String?, val url: String?) :
        PLYEvent("WEB_CHECKOUT_OPENED_IN_WEB_BROWSER", { copy(type = provider, linkIdentifier = url) })

    // store, webUrl and errorMessage go to type, linkIdentifier and errorMessage.
    // WebCheckoutTimedOut fills them the same way and differs only in name.
    class WebCheckoutError(val store: String?, val webUrl: String?, val errorMessage: String?) :
        PLYEvent("WEB_CHECKOUT_ERROR", { copy(type = store, linkIdentifier = webUrl, errorMessage = errorMessage) })

    class WebCheckoutTimedOut(val store: String?, val webUrl: String?, val errorMessage: String?) :
        PLYEvent("WEB_CHECKOUT_TIMED_OUT", { copy(type = store, linkIdentifier = webUrl, errorMessage = errorMessage) })

    /** A web purchase was redeemed in the app. */
    class RedemptionConsumed internal constructor(internal val redemption: RedemptionProperties) :
        PLYEvent("REDEMPTION_CONSUMED")

    // The server error code goes into type and the message into errorMessage.
    class RedemptionFailed(
        val serverErrorCode: String?,
        val message: String?,
        val token: String?,
        val purchaseData: RedemptionPurchaseContext? = null,
    ) : PLYEvent("REDEMPTION_FAILED", { copy(type = serverErrorCode, errorMessage = message) })

    class SubscriptionListViewed : PLYEvent("SUBSCRIPTION_LIST_VIEWED")

    class SubscriptionDetailsViewed(val productVendorId: String?) :
        PLYEvent("SUBSCRIPTION_DETAILS_VIEWED", { copy(selectedProduct = productVendorId) })

    // Subscription events put the plan vendor id in plan, while purchase events use selectedPlan.
    class SubscriptionCancelTapped(val planVendorId: String?) :
        PLYEvent("SUBSCRIPTION_CANCEL_TAPPED", { copy(plan = planVendorId) })

    /** @property changeType UPGRADE, DOWNGRADE or CROSSGRADE. */
    class SubscriptionPlanTapped(val planVendorId: String?, val changeType: String?) :
        PLYEvent("SUBSCRIPTION_PLAN_TAPPED", { copy(plan = planVendorId, planChangeType = changeType) })

    // The reason id, reason text and plan each go into their own property.
    class CancellationReasonPublished(val reasonId: String?, val reason: String?, val planVendorId: String?) :
        PLYEvent("CANCELLATION_REASON_PUBLISHED", {
            copy(cancellationReasonId = reasonId, cancellationReason = reason, plan = planVendorId)
        })

    // State shared by every event in the process. The fields are volatile or held in synchronized
    // and concurrent collections, because the property lambdas read them at whatever moment an
    // event is built.
    companion object {

        /** The content id of the last presentation viewed; receipts fall back to it. */
        @Volatile
        var contentId: String? = null

        /** The state of the carousels of the presentation on screen. */
        val carousels: MutableList<PLYEventPropertyCarousel> = java.util.Collections.synchronizedList(mutableListOf())

        /** Set when the next presentation is shown from a deeplink. */
        @Volatile
        var isFromDeeplink: Boolean = false

        // The merged record of one plan compared against one referent plan. Either comparison may
        // be null until its setter has run.
        private class DiscountReferent(
            val referentVendorId: String?,
            val priceComparison: Double? = null,
            val percentageComparison: String? = null,
        )

        /** Discount references of the plans, by plan vendor id, as the paywall texts computed them. */
        private val discountReferents = java.util.concurrent.ConcurrentHashMap<String, DiscountReferent>()

        /** Records that [plan] is priced [priceDifference] against [referent]. */
        fun setDiscountPriceReferentToPlan(plan: PLYPlan, referent: PLYPlan, priceDifference: Double) {
            /**
             * A plan with no vendor id cannot be keyed, so the call returns without recording
             * anything.
             */
            val vendorId = plan.vendorId ?: return
            /**
             * The earlier entry is reused only if it named the same referent. For example, price
             * 2.0 against B followed by "50%" against B gives (B, 2.0, "50%"), but "50%" against C
             * gives (C, null, "50%").
             */
            val previous = discountReferents[vendorId]?.takeIf { it.referentVendorId == referent.vendorId }
            /**
             * Replaces the whole entry, keeping the percentage from a matching earlier entry.
             */
            discountReferents[vendorId] =
                DiscountReferent(referent.vendorId, priceDifference, previous?.percentageComparison)
        }

        /** Records that [plan] is discounted by [percentage] (e.g. "50%") against [referent]. */
        fun setDiscountPercentageReferentToPlan(plan: PLYPlan, referent: PLYPlan, percentage: String) {
            val vendorId = plan.vendorId ?: return
            // Same merge rule as the price setter, with the roles of the two comparisons swapped.
            val previous = discountReferents[vendorId]?.takeIf { it.referentVendorId == referent.vendorId }
            // Keeps the price comparison from a matching earlier entry and sets the new
            // percentage.
            discountReferents[vendorId] =
                DiscountReferent(referent.vendorId, previous?.priceComparison, percentage)
        }

        // The common base of every event's properties. Each read of SDK state is wrapped in
        // runCatching, so an event can be built before the managers are ready; those fields are
        // then null.
        private fun commonProperties(name: String): PLYEventProperties {
            // One Date feeds the millisecond timestamp, the ISO-8601 timestamp and the session
            // duration, so all three agree.
            val now = Date()
            // A failure here leaves both userId and anonymousUserId null.
            val storage = runCatching { PLYManager.storage }.getOrNull()
            val sessionStart = runCatching { PLYSessionManager.sessionStartDate }.getOrNull()
            // sessionDuration is in whole seconds, truncated by integer division. For example, a
            // session that started 90,500 ms before now gives 90. osVersion falls back to an empty
            // string when the release is null.
            return PLYEventProperties(
                sdkVersion = Fenteno.sdkVersion,
                eventName = name,
                eventCreatedAtMs = now.time,
                eventCreatedAt = DateUtils.toISO8601(now),
                userId = storage?.vendorUserId,
                anonymousUserId = runCatching { storage?.getAnonymousUserId() }.getOrNull(),
                language = runCatching { PLYManager.language.language }.getOrNull(),
                device = Build.MODEL,
                osVersion = Build.VERSION.RELEASE ?: "",
                sessionCount = runCatching { PLYSessionManager.numberOfAppSessions }.getOrNull(),
                sessionDuration = sessionStart?.let { (now.time - it.time) / 1000 },
            )
        }

        /** Adds the ids, plans and content id of [presentation] (the backend's own ids first). */
        private fun PLYEventProperties.withPresentation(presentation: PLYPresentationBase.Loaded?): PLYEventProperties {
            // A null presentation returns the properties unchanged.
            presentation ?: return this
            // Collects the plans of all loaded products. If the products cannot be read, no plan
            // matches and purchasablePlans ends up null.
            val plans = runCatching { PLYManager.products.flatMap { it.plans } }.getOrDefault(emptyList())
            // Keeps the order of the presentation's plans. A plan not found among the products is
            // dropped, and so is one whose property fails to build.
            val purchasablePlans = presentation.plans.mapNotNull { presentationPlan ->
                val plan = plans.firstOrNull { it.vendorId == presentationPlan.planVendorId } ?: return@mapNotNull null
                val property = runCatching {
                    // The store offer id and the default flag come from the presentation, not from
                    // the product plan.
                    PLYEventPropertyPlan.fromPlan(plan, presentationPlan.storeOfferId, presentationPlan.default)
                }.getOrNull() ?: return@mapNotNull null
                // Attaches the referent recorded by the setters for this plan's vendor id, if
                // there is one; otherwise the plan property is left as is.
                plan.vendorId?.let { discountReferents[it] }?.let { referent ->
                    property.copy(
                        discountReferent = referent.referentVendorId,
                        discountPriceComparisonToReferent = referent.priceComparison,
                        discountPercentageComparisonToReferent = referent.percentageComparison,
                    )
                } ?: property
            }
            // Each id prefers the backend's internal value over the public one. contentId falls
            // back to the last one viewed, and an empty plan list is sent as null.
            return copy(
                displayedPresentation = presentation.internalId ?: presentation.screenId,
                placementId = presentation.internalPlacementId ?: presentation.placementId,
                audienceId = presentation.internalAudienceId ?: presentation.audienceId,
                abTestId = presentation.internalAbTestId ?: presentation.abTestId,
                abTestVariantId = presentation.internalAbTestVariantId ?: presentation.abTestVariantId,
                contentId = presentation.contentId ?: PLYEvent.contentId,
                purchasablePlans = purchasablePlans.takeIf { it.isNotEmpty() },
            )
        }
    }
}
