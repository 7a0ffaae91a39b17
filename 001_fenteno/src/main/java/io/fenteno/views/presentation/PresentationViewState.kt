/*
 * Closed set of states a presentation screen can be in, which a consumer can match exhaustively
 * with when. Some states carry data, such as an alert, a plan with an optional promo offer, or a
 * URL; the object cases carry none.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

sealed class PresentationViewState {
    object Empty : PresentationViewState()

    class DisplayAlert(val alert: PLYAlertMessage) : PresentationViewState()

    /**
     * Unlike Purchase, this also carries a display name and an optional onCancelled callback,
     * which must be null-checked before it is invoked.
     */
    class ConfirmPurchase(
        val name: String,
        val plan: PLYPlan,
        val offer: PLYPromoOffer?,
        val onCancelled: (() -> Unit)?
    ) : PresentationViewState()

    /**
     * These three carry no data but are classes rather than objects, so each construction is a
     * distinct instance.
     */
    class OpenFlowStep() : PresentationViewState()

    class OpenPresentation() : PresentationViewState()

    class OpenPlacement() : PresentationViewState()

    class OpenExternalDeepLink(val url: String) : PresentationViewState()

    class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?) : PresentationViewState()

    object RefreshPresentation : PresentationViewState()

    object RestoreState : PresentationViewState()

    object Loaded : PresentationViewState()

    object DefaultPlanLoaded : PresentationViewState()

    object SelfClose : PresentationViewState()

    class LoadFailure(val message: String?) : PresentationViewState()

    class ShowWebCheckoutDialog(val url: String) : PresentationViewState()

    object DismissWebCheckoutDialog : PresentationViewState()

    object UpdateWebCheckoutDialog : PresentationViewState()
}
