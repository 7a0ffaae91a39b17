/*
 * Checks a flow placement. The first step's Next asks the backend for the next step along the
 * flow's route and shows that step in the same screen, and the pushed step's Close all closes the
 * whole screen. A listener records every event name so the test can count PRESENTATION_CLOSED.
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
class FlowTest {
    @Test
    fun aFlowStepsNextButtonShowsTheStepTheFlowRouteGivesAndCloseAllClosesTheFlow() {
        StubBackend.start(0, testData()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "flow")
            val heard = mutableListOf<String>()
            // The listener is set after the start, so it hears events from the paywall onward.
            Fenteno.eventListener = object : EventListener {
                override fun onEvent(event: PLYEvent) { heard += event.name }
            }

            val screen = Host.openPaywall(activity)
            val root = screen.get().window.decorView
            // The first step shows exactly these two texts, in view order.
            assertEquals(listOf("Step one", "Next"), Host.texts(root))

            Host.tap(root, "Next")
            Host.waitUntil { "Step two" in Host.texts(root) }
            // The request paths show that the next step came from the flow route and not from
            // loading a default presentation.
            val paths = backend.requests().map { it.path() }
            assertTrue(paths.any { it.endsWith("flows/by_public_id/flow-1/versions/1/from_step/step-1/action/next") })
            assertTrue(paths.none { it.endsWith("presentations/ply_default") })

            // The pushed step's close_all closes the whole flow screen, not only the step.
            Host.tap(root, "Close all")
            Host.waitUntil { screen.get().isFinishing }
            screen.pause().stop().destroy()
            Host.waitUntil { activity.status.text.startsWith("Paywall closed") }
            assertEquals("Paywall closed: BUTTON", activity.status.text)
            // The flow's close is one PRESENTATION_CLOSED, its steps send none of their own.
            val end = System.currentTimeMillis() + 1000
            Host.waitUntil { System.currentTimeMillis() > end }
            assertEquals(listOf("PRESENTATION_CLOSED"), heard.filter { it == "PRESENTATION_CLOSED" })
        }
    }
}
