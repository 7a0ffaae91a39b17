/*
 * A paywall must still show when it holds a component it cannot draw and a label whose highlight
 * range runs past the end of its text. The test copies the sample data into a temporary folder and
 * adds a placement whose vertical stack holds three parts: a ten-character label highlighted from
 * 40 to 50, a bare page control, and a second label.
 */
package io.fenteno.example

import android.os.Looper
import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PaywallPartsTest {
    @Test
    fun aPaywallShowsAroundAPartItCannotDrawAndAHighlightPastItsText() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        File(data, "placements/odd.json").writeText(
            """{"presentation": {"id": "pres-odd", "vendor_id": "odd_screen", "placement_vendor_id": "odd", "language": "en",
              "root_component": {"type": "vstack", "components": [
                {"type": "label", "text": "Today only", "highlights": [{"range": {"start": 40, "end": 50}}]},
                {"type": "page_control"},
                {"type": "label", "text": "Subscribe"}]}}}"""
        )
        StubBackend.start(0, data.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "odd")
            val screen = Host.openPaywall(activity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Only the two labels' texts are expected, in order: the page control adds none, and
            // the out-of-range highlight leaves the first text whole.
            assertEquals(listOf("Today only", "Subscribe"), Host.texts(screen.get().window.decorView))
        }
    }
}
