/*
 * The listener form of the subscriptions request, with the cache invalidated, must call the
 * backend's user purchases endpoint and report the stub's empty list through onSuccess.
 */
package io.fenteno.example

import io.fenteno.ext.Fenteno
import io.fenteno.ext.SubscriptionsListener
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class UserSubscriptionsTest {
    @Test
    fun theListenerFormAnswersWithTheBackendsSubscriptions() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            Host.startExample(backend.baseUrl(), "test-key")
            // Cleared after the start so the request check below sees only what this call sent.
            backend.reset()
            // Holds either the list or the throwable, so a failure also ends the wait and then
            // fails the equality check.
            var answer: Any? = null
            Fenteno.userSubscriptions(object : SubscriptionsListener {
                override fun onSuccess(list: List<PLYSubscriptionData>) { answer = list }
                override fun onFailure(throwable: Throwable) { answer = throwable }
            }, invalidateCache = true)
            Host.waitUntil { answer != null }

            assertEquals(emptyList<PLYSubscriptionData>(), answer)
            assertTrue(backend.requests().map { it.toString() }.any { it.endsWith("/paab/user_purchases") })
        }
    }
}
