/*
 * The SDK start must fetch the configuration from a path built from the API key's SHA-1 hash, and
 * a plan from that configuration must get its price from the example app's store.
 */
package io.fenteno.example

import io.fenteno.ext.Fenteno
import io.fenteno.stub.backend.StubBackend
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StartTest {
    @Test
    fun startFetchesTheConfigurationAndPricesItsPlansWithTheStore() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")

            assertEquals("Fenteno ready", activity.status.text)
            // The hash bytes become lowercase hex, two digits per byte, as the path carries them.
            val sha1 = MessageDigest.getInstance("SHA-1").digest("test-key".toByteArray()).joinToString("") { "%02x".format(it) }
            assertTrue(backend.requests().map { it.toString() }.contains("GET /app/$sha1/configuration"))
            // The plan is looked up in a coroutine on the default dispatcher; the test waits for
            // it to complete and reads it with the experimental getCompleted, which is what the
            // opt-in is for.
            val plan = CoroutineScope(Dispatchers.Default).async { Fenteno.plan("yearly") }
            Host.waitUntil { plan.isCompleted }
            assertEquals("$39.99 / year", plan.getCompleted()?.localizedFullPrice())
        }
    }
}
