package io.fenteno.ext

import android.app.Activity
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Context passed to an interceptor.
 */
data class PLYInterceptorInfo(
    /** The activity hosting the flow. */
    val activity: Activity? = null,

    /** The id of the content that triggered the flow. */
    val contentId: String? = null,

    /** The loaded presentation. */
    val presentation: PLYPresentationBase.Loaded? = null
)
