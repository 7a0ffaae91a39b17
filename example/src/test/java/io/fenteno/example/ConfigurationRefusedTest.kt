/*
 * Checks that the SDK's start ends in an error, shown on the example's status line, when the
 * backend answers every request with 403.
 */
package io.fenteno.example

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ConfigurationRefusedTest {
    @Test
    fun aRefusedConfigurationEndsTheStartInAnError() {
        // A backend that refuses the API key.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(403, -1)
            exchange.close()
        }
        server.start()
        try {
            // startExample returns only once the status starts with "Fenteno ", so the assertion
            // sees the final outcome.
            val activity = Host.startExample("http://127.0.0.1:${server.address.port}/", "refused-key")
            assertTrue(activity.status.text.toString(), activity.status.text.startsWith("Fenteno failed"))
        } finally {
            // Port 0 let the system pick a free port; stopping in finally frees it even when the
            // assertion fails.
            server.stop(0)
        }
    }
}
