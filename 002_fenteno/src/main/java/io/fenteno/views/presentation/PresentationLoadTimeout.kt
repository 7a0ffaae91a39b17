/*
 * Waits one second, then calls onLoaded itself if the presentation view still isn't marked loaded.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.delay

internal suspend fun PLYPresentationView.checkLoadTimeout() {
    delay(1000)

    if (!viewLoaded) {
        PLYLogger.internalLog("Load display from timeout in ${launchedTime.elapsedNow()}")
        onLoaded()
    }
}
