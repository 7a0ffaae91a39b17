/*
 * Models the actions a presentation can trigger as a sealed, parcelable hierarchy, where each
 * subclass passes a fixed wire string to the base and carries its own payload. fromValue turns a
 * wire string back into a subclass type, not an instance, so callers still build the action with
 * its data. name derives an upper-case label from the same string, and isInterceptable picks out
 * which actions may be intercepted.
 */
package io.fenteno.ext.presentation

import android.net.Uri
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition
import kotlin.reflect.KClass
import kotlinx.parcelize.Parcelize

sealed class PLYPresentationAction(val value: String) : Parcelable {

    companion object {
        /**
         * Returns a class rather than an object because most subclasses need payload that a string
         * cannot supply. Matching is exact and case sensitive: "close" gives Close::class, while
         * "CLOSE" or an unlisted string gives null.
         */
        fun fromValue(value: String): KClass<out PLYPresentationAction>? {
            return when(value) {
                "login" -> Login::class
                "open_flow_step" -> OpenFlowStep::class
                "open_presentation" -> OpenPresentation::class
                "close_all" -> CloseAll::class
                "close" -> Close::class
                "navigate" -> Navigate::class
                "purchase" -> Purchase::class
                "web_checkout" -> WebCheckout::class
                "promo_code" -> PromoCode::class
                "restore" -> Restore::class
                "open_placement" -> OpenPlacement::class
                else -> {
                    null
                }
            }
        }
    }

    /**
     * Computed on each access from value, for example "web_checkout" becomes "WEB_CHECKOUT".
     */
    val name: String
        get() = value.uppercase()

    @Parcelize
    object Login : PLYPresentationAction("login")
    
    /**
     * Its fields are internal, so outside this module an OpenFlowStep can be matched by type but
     * its payload cannot be read.
     */
    @Parcelize
    data class OpenFlowStep(internal val flowActionId: String, internal val flowTransition: PLYTransition? = null, internal val isConditionalFlowAction: Boolean = false) : PLYPresentationAction("open_flow_step")

    @Parcelize
    data class OpenPresentation(val presentationId: String, internal val flowTransition: PLYTransition? = null) : PLYPresentationAction("open_presentation")
    
    @Parcelize
    data class CloseAll(val closeReason: PLYCloseReason) : PLYPresentationAction("close_all")
    
    @Parcelize
    data class Close(val closeReason: PLYCloseReason) : PLYPresentationAction("close")
    
    @Parcelize
    data class Navigate(val url: Uri, val title: String? = null) : PLYPresentationAction("navigate")
    
    @Parcelize
    data class Purchase(
        val plan: PLYPlan,
        val subscriptionOffer: PLYSubscriptionOffer? = null,
        val offer: PLYPromoOffer? = null
    ) : PLYPresentationAction("purchase")

    @Parcelize
    data class WebCheckout(
        val url: Uri,
        val clientReferenceId: String,
        val queryParameterKey: String,
        val webCheckoutProvider: PLYWebCheckoutProvider
    ) : PLYPresentationAction("web_checkout")

    @Parcelize
    object PromoCode : PLYPresentationAction("promo_code")

    @Parcelize
    object Restore : PLYPresentationAction("restore")

    @Parcelize
    data class OpenPlacement(val placementId: String, internal val flowTransition: PLYTransition? = null) : PLYPresentationAction("open_placement")

    // MARK: Utilities
    fun isInterceptable() : Boolean {
        /**
         * OpenFlowStep is the only subclass that returns false; every other action, including ones
         * added later, returns true through the else branch.
         */
        return when (this) {
            is OpenFlowStep -> false
            else -> true
        }
    }
}
