package io.fenteno.billing

import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * The `check-receipt` polling loop:
 *
 * 1. wait [frequencySeconds] (SECONDS) between attempts, up to [timeoutRetries] tries;
 * 2. on timeout, notify [ReceiptPollListener.onTimeout] on the main thread;
 * 3. before each check, suspend until foreground ([awaitForeground]);
 * 4. fetch the receipt, then on the **main dispatcher** branch on [PLYReceiptStatus].
 */
internal class ReceiptPollEngine(
    private val frequencySeconds: Int,
    private val timeoutRetries: Long,
    private val checkReceipt: suspend () -> Response<PLYReceiptResponse>,
    private val listener: ReceiptPollListener,
    private val awaitForeground: suspend () -> Unit = { },
) {
    /**
     * Drive the loop until a terminal branch is reached, the scope is cancelled, or the retry budget
     * is exhausted.
     */
    suspend fun poll(scope: CoroutineScope) {
        var retries = timeoutRetries
        while (true) {
            if (!scope.isActive || retries <= 0) {
                // Only an exact zero reports a timeout: a negative starting budget returns
                // silently, and a zero budget reports a timeout before any check.
                if (retries == 0L) {
                    withContext(Dispatchers.Main) { listener.onTimeout() }
                }
                return
            }
            // Decremented before the attempt, so a budget of 3 gives exactly 3 checks; after the
            // third non-terminal one the next pass sees 0 and times out.
            retries -= 1

            // The wait also precedes the first check, so with 2 seconds and 3 retries the timeout
            // comes after at least 6 seconds plus request and foreground time.
            delay(TimeUnit.SECONDS.toMillis(frequencySeconds.toLong()))
            awaitForeground()

            val response = checkReceipt()
            val terminal = withContext(Dispatchers.Main) {
                val body = response.body()
                val receipt = body?.receipt
                if (!response.isSuccessful || body == null || receipt == null) {
                    // A failed call or a missing body/receipt is not terminal: poll again.
                    return@withContext false
                }
                // The Main-dispatcher scope of this block is what onCompleted receives.
                dispatch(this, receipt, body.purchases)
            }
            if (terminal) return
        }
    }

    /**
     * Map a [PLYReceipt] to a listener event: `COMPLETED`/`FAILED`/`PENDING` and any other or null
     * status (reported via `onAbsent`) are terminal (stop polling); `TRANSMITTING` and `VERIFYING`
     * are non-terminal (re-polls). Returns whether polling should stop.
     */
    suspend fun dispatch(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?): Boolean {
        when (receipt.validationStatus) {
            PLYReceiptStatus.COMPLETED -> {
                listener.onCompleted(scope, receipt, purchases)
                return true
            }
            PLYReceiptStatus.FAILED -> {
                listener.onFailed(receipt)
                return true
            }
            // Re-polls with no callback, unlike TRANSMITTING.
            PLYReceiptStatus.VERIFYING -> return false
            PLYReceiptStatus.TRANSMITTING -> {
                listener.onTransmitting(receipt)
                return false
            }
            PLYReceiptStatus.PENDING -> {
                listener.onPending(receipt)
                return true
            }
            else -> {
                listener.onAbsent(receipt)
                return true
            }
        }
    }
}
