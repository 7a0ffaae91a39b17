package io.fenteno.views.template

import io.fenteno.ext.PLYLogger

import kotlinx.coroutines.delay

/**
 * Waits one second; if the view is still not loaded, it logs the elapsed time and calls onLoaded.
 */
internal suspend fun PLYTemplateView.displayTimeout() {
    delay(1000L)
    if (!this.viewLoaded) {
        PLYLogger.internalLog("Load display from timeout in ${System.currentTimeMillis() - launchedTimeMs}")
        this.onLoaded()
    }
}
