/*
 * Lists the states the template view model emits to its view. Singleton objects carry no data, and
 * the classes carry what the view needs to act.
 */
package io.fenteno.views.template

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan

sealed class TemplateViewState {
  object Empty: TemplateViewState()
  /**
   * The purchase flow passes hideProgress as block together with the AlreadyPremium alert.
   */
  class DisplayAlert(
    val alert: PLYAlertMessage,
    val block: (() -> Unit)? = null
  ): TemplateViewState()
  /**
   * The purchase flow fills name with the display name of the other store's type.
   */
  class ConfirmPurchase(
    val name: String,
    val plan: PLYPlan,
    val onCancelled: (() -> Unit)?
  ): TemplateViewState()
  class OpenPresentation(val id: String?): TemplateViewState()
  class OpenPlacement(val id: String?): TemplateViewState()
  class OpenWebView(val title: String?, val url: String): TemplateViewState()
  class OpenPDF(val title: String?, val url: String): TemplateViewState()
  object OpenPromoCode : TemplateViewState()
  class OpenExternalDeepLink(val url: String): TemplateViewState()
  class Purchase(val plan: PLYPlan): TemplateViewState()
  object RefreshPresentation: TemplateViewState()
  object RestoreState: TemplateViewState()
  object Loaded: TemplateViewState()
  object DefaultPlanLoaded: TemplateViewState()
  object SelfClose: TemplateViewState()
  object LoadFailure: TemplateViewState()
}
