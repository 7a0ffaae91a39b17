/*
 * The onboarding placement's paywall from the sample data must show its texts in view order, with
 * the monthly and yearly prices. The test then taps Close and drives the finishing screen through
 * pause, stop and destroy, after which the example activity's status reports a close by button.
 * The backend must have received the viewed and closed events, and the app's event listener must
 * hear exactly one close.
 */
package io.fenteno.example

import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PaywallTest {
    @Test
    fun aPlacementsPaywallShowsItsTextsAndPricesAndClosesWithItsButton() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "onboarding")
            val heard = mutableListOf<String>()
            // Set before the paywall opens, so events from its display are heard too.
            Fenteno.eventListener = object : EventListener {
                override fun onEvent(event: PLYEvent) { heard += event.name }
            }

            val screen = Host.openPaywall(activity)
            val root = screen.get().window.decorView
            assertEquals(
                listOf("Close", "Go Premium", "Monthly - $4.99 / month", "Yearly - $39.99 / year", "Subscribe"),
                Host.texts(root),
            )

            Host.tap(root, "Close")
            Host.waitUntil { screen.get().isFinishing }
            screen.pause().stop().destroy()
            Host.waitUntil { activity.status.text.startsWith("Paywall closed") }
            assertEquals("Paywall closed: BUTTON", activity.status.text)
            Host.waitUntil { "PRESENTATION_CLOSED" in Host.eventNames(backend) }
            assertTrue(Host.eventNames(backend).containsAll(listOf("PRESENTATION_VIEWED", "PRESENTATION_CLOSED")))
            // One close, one PRESENTATION_CLOSED for the app too, once all that the close sent has arrived.
            val end = System.currentTimeMillis() + 1000
            // A fixed one-second wait gives any second close event time to reach the listener
            // before the count is checked.
            Host.waitUntil { System.currentTimeMillis() > end }
            assertEquals(listOf("PRESENTATION_CLOSED"), heard.filter { it == "PRESENTATION_CLOSED" })
        }
    }
}
