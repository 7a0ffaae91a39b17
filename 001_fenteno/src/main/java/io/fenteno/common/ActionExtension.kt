/*
 * Turns presentation actions into effects. The suspending start overload switches on the action
 * type. Plan and presentation selection update view state through PLYPresentationViewController
 * and emit an event only when the id changes. validate_options also writes the chosen option
 * values into a user attribute. Most other types emit an event where needed and then enqueue a
 * PLYPresentationAction with ActionsOrchestrator. executeActions runs actions one after another
 * and stops at the first ActionFailedException. The non-suspending start overload handles
 * trigger_event, which the suspending one skips, by building a URI for PLYDeeplinkManager.
 */
package io.fenteno.common

import android.net.Uri
import io.fenteno.ext.ActionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.presentation.PLYPresentationAction
import androidx.core.net.toUri
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601

/**
 * Each early return in this function exits the whole function, not only its branch, so a missing
 * required field means nothing is enqueued. When properties is null, comparisons such as
 * properties?.selectedPlanId give null, so any non-null id counts as a change and emits its event.
 */
internal suspend fun Action.start(component: Component? = null, properties: PresentationProperties? = null) {

    when (this.type) {

        ActionType.select_plan -> {
            if (this.planVendorId != null) {
                // Example: planVendorId "a" while selectedPlanId is already "a" gives no
                // PlanSelected event, but the view is still updated below.
                if (this.planVendorId != properties?.selectedPlanId) {
                    PLYEventManager.newEvent(PLYEvent.PlanSelected(this.planVendorId))
                }
            }
            // Runs even when planVendorId is null, so the controller receives the null id as it
            // is.
            PLYPresentationViewController.applySelectedForPlan(component, this.planVendorId)
        }

        ActionType.select_presentation -> {
            this.presentationVendorId?.let {
                if (it != properties?.selectedPresentationId) {
                    // The event carries both the new id and the previously selected id, which may
                    // be null.
                    PLYEventManager.newEvent(PLYEvent.PresentationSelected(it, properties?.selectedPresentationId))
                }
            }
            PLYPresentationViewController.applySelectedForPresentation(component, this.presentationVendorId)
        }

        ActionType.select_options -> {
            // Without a select id the action does nothing at all.
            val componentId = this.select?.id ?: return
            PLYPresentationViewController.applySelectedForOptions(componentId, this.select?.options, properties = properties)
        }

        ActionType.validate_options -> {
            val componentId = this.select?.id ?: return
            // If nothing is selected for this component, or the select is not found in the
            // presentation, no event is emitted and no attribute is written.
            val selectedOptions = properties?.selectedOptions?.get(componentId) ?: return
            val selectComponent = properties
                ?.presentation
                ?.selects
                ?.find { it.id == componentId } ?: return
            val userAttribute = selectComponent.userAttribute

            // Emitted before any user attribute checks, so validation is reported even when there
            // is no attribute to store or its value fails to convert.
            PLYEventManager.newEvent(
                event = PLYEvent.OptionsValidated(
                    componentId,
                    selectedOptions,
                    selectComponent.options?.mapNotNull { it.id } ?: emptyList(),
                    properties.presentation.toPublic()
                )
            )

            // Values of the selected options
            val newValues: List<String?> = selectComponent.options
                ?.filter { selectedOptions.contains(it.id) }
                ?.map { it.value }
                ?: emptyList()

            // The null check on key also smart-casts userAttribute to non-null for the rest of the
            // branch.
            if (userAttribute?.key == null) return
            // newValues follows the order of selectComponent.options, not the order of the
            // selection. Scalar types keep only its first entry. Example: options a(value "1") and
            // b(value "2") with selectedOptions [b, a] give newValues ["1","2"], so INT stores 1.
            // Every write uses the ESSENTIAL legal basis and the FENTENO source.
            when (userAttribute.type) {
                PLYUserAttributeType.STRING -> {
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.StringValue(newValues.firstOrNull() ?: return),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.INT -> {
                    // Returns if no option matched or if the first matched option has a null
                    // value, even when later ones have values.
                    val value = newValues.firstOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.IntValue(value.toIntOrNull() ?: return),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                // Text that toFloatOrNull cannot parse, such as "abc", stores nothing.
                PLYUserAttributeType.FLOAT -> {
                    val value = newValues.firstOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.FloatValue(value.toFloatOrNull() ?: return),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.BOOLEAN -> {
                    // toBooleanStrictOrNull accepts only exactly "true" or "false", so "True" or
                    // "1" stores nothing.
                    val value = newValues.firstOrNull() ?: return
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.BooleanValue(value.toBooleanStrictOrNull() ?: return),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.DATE -> {
                    val value = newValues.firstOrNull() ?: return
                    // If toDate yields null, nothing is stored. Otherwise the value is normalised
                    // to ISO 8601 text before storage.
                    val date = value.toDate()?.toISO8601() ?: return
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.DateValue(date),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                // Array types never return early: null values are dropped, and an empty list can
                // be stored.
                PLYUserAttributeType.STRING_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.StringArrayValue(newValues.filterNotNull()),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                // Entries that do not parse are dropped silently. Example: values ["1","x",null]
                // store [1].
                PLYUserAttributeType.INT_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.IntArrayValue(newValues.mapNotNull { it?.toIntOrNull() }),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                PLYUserAttributeType.FLOAT_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.FloatArrayValue(newValues.mapNotNull { it?.toFloatOrNull() }),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                // Strict parsing here too, so only exact "true" or "false" entries survive.
                PLYUserAttributeType.BOOLEAN_ARRAY -> {
                    PLYUserDataStorage.setUserAttribute(
                        userAttribute.key,
                        value = PLYUserAttributeValue.BooleanArrayValue(newValues.mapNotNull { it?.toBooleanStrictOrNull() }),
                        dataProcessingLegalBasis = PLYDataProcessingLegalBasis.ESSENTIAL,
                        source = PLYUserAttributeSource.FENTENO
                    )
                }
                else -> {}
            }
        }

        ActionType.navigate -> {
            // Needs a url. The LinkOpened event is emitted before the navigation is enqueued.
            val link = this.url ?: return
            PLYEventManager.newEvent(PLYEvent.LinkOpened(link))
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.Navigate(
                    url = Uri.parse(link),
                    title = this.title
                ),
                properties = properties
            )
        }

        // Close and close_all both report BUTTON as the close reason.
        ActionType.close -> {
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.Close(
                    closeReason = PLYCloseReason.BUTTON
                ),
                properties = properties
            )
        }

        ActionType.close_all -> {
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.CloseAll(
                    closeReason = PLYCloseReason.BUTTON
                ),
                properties = properties
            )
        }

        // The event fires before the login action is queued.
        ActionType.login -> {
            PLYEventManager.newEvent(PLYEvent.LoginTapped())
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.Login,
                properties = properties
            )
        }

        // The elvis return sits inside the constructor arguments, so a null presentation id aborts
        // before enqueue. A null transition is passed on as is.
        ActionType.open_presentation -> {
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.OpenPresentation(
                    presentationId = this.presentationVendorId ?: return,
                    flowTransition = this.transition
                ),
                properties = properties
            )
        }

        // Same pattern as open_presentation, but keyed by the placement id.
        ActionType.open_placement -> {
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.OpenPlacement(
                    placementId = this.placementVendorId ?: return,
                    flowTransition = this.transition
                ),
                properties = properties
            )
        }

        ActionType.promo_code -> {
            PLYEventManager.newEvent(PLYEvent.PromocodeTapped())
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.PromoCode,
                properties = properties
            )
        }

        // Resolution is left to the controller, which receives both the possibly null planVendorId
        // and the properties.
        ActionType.purchase -> {
            val plan = PLYPresentationViewController.getPlanToPurchase(
                this.planVendorId, properties
            )
            // With no plan, the view is reset through the controller and nothing is queued or
            // reported.
            if (plan == null) {
                PLYLogger.w("Plan was not found for purchase with ${this.planVendorId}")
                PLYPresentationViewController.resetToNormalState(properties)
                return
            }

            // A promo offer is looked up only when the action names one.
            val promoOffer = this.offerVendorId?.let { plan.getPromoOffer(it) }
            val offerType = plan.offerType(promoOffer?.storeOfferId)
            // Only a PROMOTIONAL_OFFER keeps the promo offer. Example: an offer id whose plan
            // reports INTRO_OFFER gives discountOffer null, so no promo id is sent and the
            // subscription offer is looked up with null.
            val discountOffer = when (offerType) {
                PLYOfferType.PROMOTIONAL_OFFER -> promoOffer
                PLYOfferType.INTRO_OFFER -> null
                else -> null
            }

            // Must run before the event is built, because PurchaseTapped reads
            // lastPurchasedActionPresentation right after.
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(
                event = PLYEvent.PurchaseTapped(
                    planVendorId = plan.vendorId,
                    promoOfferVendorId = discountOffer?.vendorId,
                    purchasedPresentation = PLYSessionManager.lastPurchasedActionPresentation)
            )
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.Purchase(
                    plan = plan,
                    subscriptionOffer = plan.getSubscriptionOffer(discountOffer?.storeOfferId),
                    offer = discountOffer
                ),
                properties = properties
            )
        }

        // Restore also records the presentation before its event, as purchase does.
        ActionType.restore -> {
            PLYSessionManager.updateLastPurchasedActionPresentation()
            PLYEventManager.newEvent(PLYEvent.RestoreTapped())
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.Restore,
                properties = properties
            )
        }

        // A flow step needs an actionId. The conditional flag is passed along so the orchestrator
        // can tell conditional steps apart.
        ActionType.open_flow_step -> {
            ActionsOrchestrator.enqueue(
                action = PLYPresentationAction.OpenFlowStep(
                    flowActionId = this.actionId ?: return,
                    flowTransition = this.transition,
                    isConditionalFlowAction = this.conditional,
                ),
                properties = properties
            )
        }

        // The suspending overload ignores this type. The event-and-campaign overload below builds
        // the deeplink.
        ActionType.trigger_event -> {
            // Handled by start(event, campaignIds)
        }

        // The event and the session update happen before the try, so they run even when nothing is
        // enqueued.
        ActionType.web_checkout -> {
            PLYEventManager.newEvent(PLYEvent.WebCheckoutTapped(this.webCheckoutProvider, this.url))
            PLYSessionManager.updateLastPurchasedActionPresentation()
            try {
                // The provider string is parsed again below for the action itself.
                val queryParam =
                    PLYManager.webCheckoutManager.getClientReferenceId(PLYWebCheckoutProvider.fromString(webCheckoutProvider), this.url)
                // A null url or a null reference id skips the enqueue. Without a configured
                // parameter name, "client_reference_id" is used as the query key.
                ActionsOrchestrator.enqueue(
                    action = PLYPresentationAction.WebCheckout(
                        url = this.url?.toUri() ?: return,
                        clientReferenceId = queryParam ?: return,
                        queryParameterKey = this.webCheckoutQueryParameter ?: "client_reference_id",
                        webCheckoutProvider = PLYWebCheckoutProvider.fromString(this.webCheckoutProvider)
                    ),
                    properties = properties
                )
            } catch (ex: Exception) {
                // Exceptions are swallowed and logged at INFO, with a fixed text when the
                // exception has no message.
                PLYLogger.log(ex.message ?: "Web Checkout receipt error", logLevel = LogLevel.INFO)
            }
        }

        else -> {}
    }

}

/**
 * Sequential executor with fail-fast semantics.
 *
 * Iterates [actions] in order, calling [execute] on each. The suspending block is
 * expected to throw [ActionFailedException] when an action fails; upon that, remaining
 * actions are cancelled (the loop is interrupted) and only a single log line is emitted.
 * Exceptions that are NOT [ActionFailedException] propagate normally.
 */
internal suspend fun List<Action>.executeActions(execute: suspend Action.() -> Any) {
    // Set before each call, so on failure it points at the action that threw.
    var lastIndex = -1
    try {
        // execute runs with each Action as its receiver.
        for (i in indices) {
            lastIndex = i
            get(i).execute()
        }
    } catch (e: ActionFailedException) {
        // getOrNull avoids an index error and falls back to "unknown".
        val failedType = getOrNull(lastIndex)?.type?.name ?: "unknown"
        // Example: types [A, B, C] with B failing at index 1 give subList(2, 3), so the log reads
        // "Action B failed: msg. 1 pending action(s) cancelled: [C]". Actions with a null type are
        // left out of both the count and the list.
        val pendingTypes = subList(lastIndex + 1, size).mapNotNull { it.type?.name }
        val log = buildString {
            append("Action $failedType failed: ${e.message}.")
            if (pendingTypes.isNotEmpty()) {
                append(" ${pendingTypes.size} pending action(s) cancelled: $pendingTypes")
            }
        }
        PLYLogger.i(log)
    }
}

/**
 * Acts only on trigger_event actions. Every other type is ignored.
 */
internal fun Action.start(event: String, campaignIds: List<String>) {

    if (this.type == ActionType.trigger_event) {
        // appendPath encodes event as a single path segment, so a slash inside it does not create
        // extra segments.
        val uriBuilder = Uri.Builder()
            .scheme("")
            .authority("ply")
            .appendPath("trigger_event")
            .appendPath(event)
        // An empty campaign list adds no query parameter. Example: ids ["c1", "c2"] become one
        // campaignIds value joined as c1,c2.
        if (campaignIds.isNotEmpty()) {
            uriBuilder.appendQueryParameter("campaignIds", campaignIds.joinToString(","))
        }
        PLYDeeplinkManager.handle(uriBuilder.build())
    }

}
