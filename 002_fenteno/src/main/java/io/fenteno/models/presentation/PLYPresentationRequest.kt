package io.fenteno.models.presentation

import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.Flow
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.util.UUID

/**
 * The closures are not parceled, so a request restored from a Parcel has onLoaded and
 * onCloseRequested back at null, while viewToken travels with it.
 */
@Parcelize
data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val displayBackButton: Boolean = true,
    /** called once the presentation has been loaded, with the success state; not parceled */
    @IgnoredOnParcel
    val onLoaded: ((Boolean) -> Unit)? = null,
    /**  set a closure to be called when the user clicks on the close button */
    @IgnoredOnParcel
    val onCloseRequested: (() -> Unit)? = null,
    /** set the background color of the placement content waiting to be displayed */
    val backgroundColor: String? = null,
    /**  set the color of the progress bar while waiting Paywall display */
    val progressColor: String? = null,
    val flowId: String? = null,
    val requestId: String? = null,
    /**
     * Optional value, this property is only used internally to check if the view model originated
     * from the shown view.
     */
    internal val viewToken: String = newViewToken(),
    /**
     * Optional campaign Ids of the current flow.
     */
    val campaignIds: List<String> = emptyList(),
    /**
     * Optional event id for the current flow.
     */
    val eventId: String? = null,
    /**
     * Optional custom flow
     */
    val flow: Flow? = null,
    /**
     * Optional flow action id to trigger a specific action in the current flow.
     */
    val flowActionId: String? = null,
    val isConditionalFlowAction: Boolean = false,
    val displayMethod: PresentationDisplayMethod? = null,
    val queryOptions: Map<String, String> = emptyMap(),
    val previousPresentation: PLYPresentationBase.Loaded? = null,
    val displayModeOverride: String? = null
): Parcelable {

    /**
     * Body properties sit outside equals, hashCode and copy(), and are not parceled, so a copied
     * or restored request starts with this null.
     */
    @IgnoredOnParcel
    internal var cachedPresentationId: String? = null

    @IgnoredOnParcel
    internal var resultHandler: ((PLYPresentationOutcome) -> Unit)? = null

    companion object {
        const val VIEW_TOKEN_ARGUMENT = "viewToken"
        /**
         * Each call gives a fresh random UUID, so separately built requests get distinct tokens,
         * while copy() keeps the existing one.
         */
        fun newViewToken(): String = UUID.randomUUID().toString()
    }
}
