package io.fenteno.example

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
    fun aFlowStepsNextButtonShowsTheStepTheFlowRouteGives() {
        StubBackend.start(0, testData()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "flow")

            val screen = Host.openPaywall(activity)
            val root = screen.get().window.decorView
            assertEquals(listOf("Step one", "Next"), Host.texts(root))

            Host.tap(root, "Next")
            Host.waitUntil { "Step two" in Host.texts(root) }
            val paths = backend.requests().map { it.path() }
            assertTrue(paths.any { it.endsWith("flows/by_public_id/flow-1/versions/1/from_step/step-1/action/next") })
            assertTrue(paths.none { it.endsWith("presentations/ply_default") })
        }
    }
}
