/*
 * Holds the options for showing a presentation view: ids that choose what to show, a close-button
 * flag, colour strings and load/close callbacks. It is Parcelable, and the body vars marked
 * @IgnoredOnParcel are not written to the parcel. The secondary constructors give Java callers
 * shorter forms, and each one delegates to the primary constructor with the unused ids set to
 * null.
 */
package io.fenteno.ext

import android.os.Parcelable
import io.fenteno.models.PLYPlan
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class PLYPresentationViewProperties(
    val placementId:String? = null,
    val presentationId:String? = null,
    val productId:String? = null,
    val planId:String? = null,
    val contentId:String? = null,
    val displayCloseButton:Boolean = true,
    @IgnoredOnParcel
    val onLoaded: ((Boolean) -> Unit)? = null,
    @IgnoredOnParcel
    val onClose: (() -> Unit)? = null,
    val backgroundColor:String? = null,
    val progressColor:String? = null,
    internal val requestId:String? = null
) :Parcelable{

    // Constructors Java
    @JvmOverloads
    constructor(
        displayCloseButton: Boolean = true,
        onLoaded: ((Boolean) -> Unit),
        onClose: (() -> Unit)
    ) : this(null,null,null,null,null, displayCloseButton, onLoaded, onClose)

    @JvmOverloads
    constructor(
        placementId: String? = null,
        presentationId: String,
        contentId: String? = null
    ) : this(placementId,presentationId,null,null,contentId)

    @JvmOverloads
    constructor(
        onClose: (() -> Unit)
    ) : this(null,null,null,null,null,true,null,onClose)

    // Internal state, not written to the parcel
    @IgnoredOnParcel
    internal var cachedPresentationId:String? = null
    /**
     * This handler is never parcelled, so after an instance is restored from a parcel it is null
     * again.
     */
    @IgnoredOnParcel
    internal var resultHandler:((PLYProductViewResult, PLYPlan?) -> Unit)? = null
}
