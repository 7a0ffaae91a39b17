package io.fenteno.example

import androidx.activity.ComponentActivity
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CloseRulesTest {
    @Test
    fun aScreenClosesAfterTheSecondScreenItOpenedAndBackClosesWithItsReason() {
        StubBackend.start(0, testData()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "second_screen")

            // Screen A opens screen B over it, as the system does: A pauses, B shows, A stops.
            val first = Host.openPaywall(activity)
            Host.tap(first.get().window.decorView, "More")
            first.pause()
            val second = Host.waitFor { Host.nextScreen(first.get()) }
            Host.waitUntil { "Screen B" in Host.texts(second.get().window.decorView) }
            first.stop()

            // B's Close finishes B: B pauses, A comes back, B stops and is destroyed.
            Host.tap(second.get().window.decorView, "Close")
            Host.waitUntil { second.get().isFinishing }
            second.pause()
            first.restart().resume()
            second.stop().destroy()

            // A's own Close closes A.
            Host.tap(first.get().window.decorView, "Close")
            Host.waitUntil { first.get().isFinishing }
            first.pause().stop().destroy()

            // The system's back closes the screen too, and the outcome tells so.
            val screen = Host.openPaywall(activity)
            (screen.get() as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            Host.waitUntil { screen.get().isFinishing }
            screen.pause().stop().destroy()
            Host.waitUntil { activity.status.text.startsWith("Paywall closed") }
            assertEquals("Paywall closed: BACK_SYSTEM", activity.status.text)
        }
    }
}
