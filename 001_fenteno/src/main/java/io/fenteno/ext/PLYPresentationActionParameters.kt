package io.fenteno.ext

import android.net.Uri
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes every primary-constructor property, including the internal flow fields, so they
 * survive being passed through a Bundle or Intent. Each property type must therefore be
 * parcelable. Every parameter has a default, so an action that carries no plan, offer or URL is
 * represented by nulls and false rather than by a missing object.
 */
@Parcelize
data class PLYPresentationActionParameters(
    /**
     * URL if any
     */
    val url: Uri? = null,

    /**
     * Title associated to the triggered action
     * Can be null
     */
    val title: String? = null,

    /**
     * PLYPlan - plan associated to the triggered action
     */
    val plan: PLYPlan? = null,

    /**
     * PLYSubscriptionOffer - configured offer associated to the triggered action
     */
    val subscriptionOffer: PLYSubscriptionOffer? = null,

    /**
     * PLYPromoOffer - configured offer associated to the triggered action
     * Can be null
     */
    val offer: PLYPromoOffer? = null,

    /**
     * Presentation associated to the triggered action
     */
    val presentation: String? = null,

    /**
     * Placement associated to the triggered action
     */
    val placement: String? = null,

    /**
     * Close all screens
     */
    val closeAll: Boolean = false,


    /**
     * Reason why the presentation is closed
     */
    val closeReason: PLYCloseReason? = null,

    /**
     * Client reference id for the current presentation
     */
    val clientReferenceId: String? = null,

    /**
     * Key of the query parameter associated to the triggered action
     * Can be null
     */
    val queryParameterKey: String? = null,

    /**
     * Configured web checkout provider from presentation
     */
    val webCheckoutProvider: PLYWebCheckoutProvider? = null,

    /**
     * Internal fields for ConditionalFlow navigation handled internally by the SDK.
     */
    internal val flowActionId: String? = null,
    internal val flowTransition: PLYTransition? = null,
    internal val isConditionalFlowAction: Boolean = false
) : Parcelable
