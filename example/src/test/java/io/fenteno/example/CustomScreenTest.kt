/*
 * Checks that a placement whose presentation is flagged is_client is shown with the view returned
 * by the app's custom screen provider, and that the provider receives the placement's id.
 */
package io.fenteno.example

import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CustomScreenTest {
    @Test
    fun theAppsScreenIsShownForAClientPresentation() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        // This file gives the "client" placement a presentation flagged is_client in the copied
        // data.
        File(data, "placements/client.json").writeText(
            """{"presentation": {"id": "pres-client", "vendor_id": "client_screen", "placement_vendor_id": "client", "is_client": true}}"""
        )
        StubBackend.start(0, data.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "client")
            var requested: String? = null
            // The provider is set after the start and before the paywall opens, which is when it
            // gets asked for a screen.
            Fenteno.customScreenProvider = PLYCustomScreenProvider { presentation ->
                requested = presentation.placementId
                PLYCustomScreen.View(TextView(activity).apply { text = "The app's own screen" })
            }

            val screen = Host.openPaywall(activity)

            assertEquals("client", requested)
            // The exact list means the screen shows no other visible text besides the app's own
            // view.
            assertEquals(listOf("The app's own screen"), Host.texts(screen.get().window.decorView))
        }
    }
}
