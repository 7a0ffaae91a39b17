package io.fenteno.views.presentation

import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.delay

// Forces the loaded state if the view has not reported it within one second
internal suspend fun PLYPresentationView.displayTimeout() {
    delay(1000L)
    // Forces loading only when the view has not reported it during the wait.
    if (!viewLoaded) {
        PLYLogger.internalLog("Load display from timeout in ${launchedTime.elapsedNow()}")
        onLoaded()
    }
}
