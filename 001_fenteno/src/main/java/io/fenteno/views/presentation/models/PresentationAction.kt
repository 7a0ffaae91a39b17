/*
 * Closed set of actions a presentation can emit; some carry nullable vendor ids or option lists,
 * two carry no data, and a `when` over them can be exhaustive.
 */
package io.fenteno.views.presentation.models

sealed class PresentationAction {

    data class SelectPlan(val planVendorId: String? = null) : PresentationAction()
    data class SelectPresentation(val presentationVendorId: String? = null) : PresentationAction()
    data class OpenPresentation(val presentationVendorId: String? = null) : PresentationAction()
    data class SelectOptions(val selectId: String?, val options: List<String>?) : PresentationAction()
    object Purchase : PresentationAction()
    object Restore : PresentationAction()

}
