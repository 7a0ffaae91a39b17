package io.fenteno.ext

import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.ext.presentation.PLYPresentationBase
import android.os.Parcelable
import io.fenteno.models.Flow
import io.fenteno.models.PLYPlan
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * After a parcel round trip the callbacks onLoaded and onClose come back null. So do
 * cachedPresentationId and resultHandler, because none of them are written, so callers must attach
 * them again on the receiving side. Every other constructor property, including flow,
 * displayMethod and previousPresentation, is written to the parcel, so its type must stay
 * parcelable. The two body properties sit outside the primary constructor, so equals, hashCode and
 * copy() ignore them, and a copy starts with both null. The lambdas are constructor properties, so
 * two instances with separately created callbacks usually compare unequal.
 */
@Parcelize
data class PLYPresentationProperties
/**
 * Constructor with full configuration options.
 *
 * @param placementId Optional placement identifier
 * @param presentationId Optional presentation identifier
 * @param productId Optional product identifier
 * @param planId Optional plan identifier
 * @param contentId Optional content identifier
 * @param displayCloseButton Whether to display the close button (default: true)
 * @param onLoaded Callback invoked when presentation loading completes
 * @param onClose Callback invoked when the presentation is closed
 * @param backgroundColor Optional background color override
 * @param progressColor Optional progress indicator color override
 * @param flowId Optional flow identifier
 */
constructor(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    @IgnoredOnParcel
    val onLoaded: ((Boolean) -> Unit)? = null,
    @IgnoredOnParcel
    val onClose: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val flowId: String? = null,
    internal val requestId: String? = null,
    internal val campaignIds: List<String> = emptyList(),
    internal val eventId: String? = null,
    internal val flow: Flow? = null,
    internal val flowActionId: String? = null,
    internal val isConditionalFlowAction: Boolean = false,
    internal val displayMethod: PresentationDisplayMethod? = null,
    internal val queryOptions: Map<String, String> = emptyMap(),
    internal val previousPresentation: PLYPresentationBase.Loaded? = null,
) : Parcelable {
    /**
     * Cached presentation id. Not written to the parcel.
     */
    @IgnoredOnParcel
    internal var cachedPresentationId: String? = null

    /**
     * Internal callback receiving the presentation result and the selected plan.
     * Not written to the parcel.
     */
    @IgnoredOnParcel
    internal var resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Constructor with close callback only (uses default displayCloseButton = true).
     * Convenience for simple presentations with just a close callback.
     */
    @JvmOverloads
    constructor(
        onClose: () -> Unit,
    ) : this(
        displayCloseButton = true,
        onClose = onClose,
    )

    /**
     * Constructor with load and close callbacks.
     */
    @JvmOverloads
    constructor(
        displayCloseButton: Boolean = true,
        onLoaded: (Boolean) -> Unit,
        onClose: () -> Unit,
    ) : this(
        null,
        null,
        null,
        null,
        null,
        displayCloseButton,
        onLoaded,
        onClose,
        null,
        null,
        null,
    )

    /**
     * Constructor with presentation IDs only (no callbacks).
     */
    @JvmOverloads
    constructor(
        @androidx.annotation.Nullable placementId: String? = null,
        presentationId: String,
        @androidx.annotation.Nullable contentId: String? = null,
    ) : this(
        placementId = placementId,
        presentationId = presentationId,
        contentId = contentId,
        displayCloseButton = true,
    )
}
