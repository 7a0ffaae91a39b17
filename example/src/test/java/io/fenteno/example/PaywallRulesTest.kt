/*
 * Three placements for which no paywall screen opens: the one marked deactivated, one the backend
 * does not know, and a client presentation written into a copy of the sample data. The first two
 * go through display, which waits for the outcome and checks that no new screen was started. The
 * third is preloaded instead, because a client presentation is handed to the app rather than
 * shown.
 */
package io.fenteno.example

import androidx.test.core.app.ApplicationProvider
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.ext.presentation.display
import io.fenteno.ext.presentation.preload
import io.fenteno.models.PLYError
import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PaywallRulesTest {
    @Test
    fun deactivatedUnknownAndClientPlacementsShowNoPaywall() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        File(data, "placements/client.json").writeText(
            """{"presentation": {"id": "pres-client", "vendor_id": "client_screen", "placement_vendor_id": "client", "is_client": true}}"""
        )
        StubBackend.start(0, data.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")

            // has_paywall: false: nothing is shown, and the app is told at once.
            val deactivated = display(activity, "deactivated")
            assertEquals(PLYPresentationType.DEACTIVATED, deactivated.presentation?.type)
            assertNull(deactivated.error)

            // A placement the backend does not know ends in an error outcome.
            assertNotNull(display(activity, "unknown").error)
            assertNull(Host.nextScreen(activity))

            // A client presentation is handed to the app, which shows its own screen.
            var loaded: PLYPresentationBase.Loaded? = null
            var error: PLYError? = null
            // preload answers with either a loaded presentation or an error; both are captured so
            // the wait also ends if loading fails.
            PLYPresentation { placementId("client") }.preload { presentation, failure -> loaded = presentation; error = failure }
            Host.waitUntil { loaded != null || error != null }
            assertEquals(PLYPresentationType.CLIENT, loaded?.type)
        }
    }

    /**
     * Displays the placement with the application context and waits for the outcome that the
     * callback delivers. Before returning it, it asserts that the activity got no next screen.
     */
    private fun display(activity: ExampleActivity, placement: String): PLYPresentationOutcome {
        var outcome: PLYPresentationOutcome? = null
        PLYPresentation { placementId(placement) }.display(ApplicationProvider.getApplicationContext()) { outcome = it }
        return Host.waitFor { outcome }.also { assertNull(Host.nextScreen(activity)) }
    }
}
