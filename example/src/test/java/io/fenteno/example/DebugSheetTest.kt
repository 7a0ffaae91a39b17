/*
 * Checks that a preview link which opens the app shows the draft screen with a debug button, and
 * that tapping the button opens a sheet naming the screen and debug mode.
 */
package io.fenteno.example

import android.net.Uri
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DebugSheetTest {
    @Test
    fun aPreviewLinkShowsTheDraftWithADebugButtonThatOpensTheDebugSheet() {
        StubBackend.start(0, CONSOLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", link = Uri.parse("https://example.com/ply/presentations/draft_paywall?preview=1"))
            val screen = Host.waitFor { Host.nextScreen(activity) }

            // openDebugSheet returns null when no debug button is found, and the !! then fails the
            // test.
            val sheet = Host.openDebugSheet(screen.get())!!
            val texts = Host.texts(sheet.window!!.decorView)
            assertTrue(texts.containsAll(listOf("Fenteno debug", "Screen: draft_paywall", "Debug mode")))
        }
    }
}
