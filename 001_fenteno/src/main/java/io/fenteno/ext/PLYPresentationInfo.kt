package io.fenteno.ext

import android.app.Activity

/**
 * Unlike the action parameters, this is not Parcelable, since it holds an Activity. Every field
 * defaults to null. Data-class equality compares the Activity by identity.
 */
data class PLYPresentationInfo(
    /**
     * Activity associated to the presentation
     */
    val activity: Activity? = null,
    /**
     * id of the content of the presentation
     */
    val contentId: String? = null,
    /**
     * id of the presentation
     */
    val presentationId: String? = null,
    /**
     * placementId of the presentation
     */
    val placementId: String? = null,
    /**
     * audienceId of the presentation
     */
    val audienceId: String? = null,
    /**
     * abTestId of the presentation
     */
    val abTestId: String? = null,
    /**
     * abTestVariantId of the presentation
     */
    val abTestVariantId: String? = null,
    /**
     * campaignId of the presentation
     */
    val campaignId: String? = null
)
