package io.fenteno.ext

import io.fenteno.models.PLYWebRedemptionResult

/**
 * Declared as a fun interface so a Kotlin lambda can be passed as the listener.
 */
fun interface PLYWebRedemptionListener {
    /**
     * Called when the web redemption process is completed.
     *
     * @param result The result of the web redemption process.
     */
    fun onRedemptionCompleted(result: PLYWebRedemptionResult)
}
