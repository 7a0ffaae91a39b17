/*
 * A log listener added to the SDK must hear its messages and hear none once it is removed. The
 * listener is added before the example app starts, so the start-up message has to be among those
 * recorded. After removal the count is noted and a paywall is opened; an unchanged count shows
 * that the removed listener got nothing more.
 */
package io.fenteno.example

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.stub.backend.StubBackend
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LogListenerTest {
    @Test
    fun anAddedListenerHearsTheLogsUntilItIsRemoved() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val messages = CopyOnWriteArrayList<PLYMessage>()
            val listener = object : PLYLogging {
                override fun messageLogged(message: PLYMessage) {
                    messages += message
                }
            }
            Fenteno.addLogger(listener)
            val activity = Host.startExample(backend.baseUrl(), "test-key", "onboarding")
            assertTrue(messages.map { it.message }.toString(), messages.any { it.message == "Fenteno SDK started" })

            Fenteno.removeLogger(listener)
            val heard = messages.size
            Host.openPaywall(activity)
            assertEquals(heard, messages.size)
        }
    }
}
