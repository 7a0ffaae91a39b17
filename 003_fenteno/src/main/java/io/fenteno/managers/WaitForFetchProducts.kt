package io.fenteno.managers

import io.fenteno.ext.PLYLogger

/**
 * Waits for the stored fetch job and returns at once if it is null.
 */
suspend internal fun waitForFetchProductsJob() {
    PLYLogger.d("Waiting for previous fetchProductsJob to complete")
    PLYProductsManager.fetchProductsJob?.join()
}
