/*
 * Tells a caller-supplied interceptor that the presentation is closing for the given reason. The
 * interceptor info combines the current activity, the store manager's content id and the public
 * form of the presentation, which is null when there are no properties. The interceptor's result
 * is discarded.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.managers.PLYStoreManager
import java.util.concurrent.CancellationException

internal suspend fun PLYPresentationViewController.sendDummyClose(
    linkProperties: PresentationProperties?,
    interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
    closeReason: PLYCloseReason
) {
    try {
        val info = PLYInterceptorInfo(
            currentActivity,
            PLYStoreManager.getContentId(),
            linkProperties?.presentation?.toPublic()
        )

        interceptor.invoke(
            info,
            PLYPresentationAction.Close(closeReason)
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed by the
        // general catch below.
        throw e
    } catch (e: Exception) {
        // Failures of the interceptor are ignored
    }
}
