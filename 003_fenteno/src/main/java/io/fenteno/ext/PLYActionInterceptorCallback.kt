/*
 * Receives an action and its interceptor info, then reports a PLYInterceptResult through the
 * result lambda instead of returning one.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationAction

interface PLYActionInterceptorCallback {
    fun onIntercept(
        info: PLYInterceptorInfo,
        action: PLYPresentationAction,
        result: (PLYInterceptResult) -> Unit
    )
}
