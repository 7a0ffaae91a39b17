package io.fenteno.billing.redemption

import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYWebRedemptionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Delivers a [result] through the Fenteno scope to the registered [Fenteno.webRedemptionListener].
 *
 * Capture-and-recheck at delivery: if the listener was replaced or removed after the redeem resolved,
 * it is not invoked — the outcome is dropped with a log, never delivered to a listener it did not target.
 */
internal fun deliverRedemptionResultOnMain(result: PLYWebRedemptionResult) {
    // Read once here; with no listener set, the result is dropped without any log.
    val listener = Fenteno.webRedemptionListener ?: return
    fentenoScope.launch {
        // Reference comparison, so an equal but distinct listener instance still counts as a
        // replacement.
        if (Fenteno.webRedemptionListener !== listener) {
            PLYLogger.internalLog("[Redemption] the listener changed before delivery; dropping the outcome.")
            return@launch
        }
        try {
            listener.onRedemptionCompleted(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.internalLog("[Redemption] the redemption listener threw.", e, level = LogLevel.ERROR)
        }
    }
}
