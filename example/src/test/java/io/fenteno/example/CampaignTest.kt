/*
 * Checks that a campaign attached to the APP_INSTALLED trigger shows its screen by itself once the
 * example app starts, with no tap on the paywall button. The test copies the sample data to a
 * temporary folder, edits the configuration in that copy and serves the copy from the stub
 * backend.
 */
package io.fenteno.example

import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CampaignTest {
    @Test
    fun aCampaignTriggeredByTheAppsInstallShowsItsScreen() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        val configuration = File(data, "configuration.json")
        // The replacements match the exact text "triggers": [] and "campaigns": []. If the sample
        // file spaced them differently, nothing would change, no screen would start, and the wait
        // would fail after 20 s.
        configuration.writeText(
            configuration.readText()
                .replace("\"triggers\": []", """"triggers": [{"event": "APP_INSTALLED", "actions": [{"type": "trigger_event"}], "campaigns": ["welcome"]}]""")
                .replace("\"campaigns\": []", """"campaigns": [{"public_id": "welcome", "start_date": "2020-01-01T00:00:00Z"}]""")
        )
        File(data, "triggers").mkdirs()
        // The trigger's screen reuses the onboarding placement's content, which is why the test
        // waits for "Go Premium".
        File(data, "placements/onboarding.json").copyTo(File(data, "triggers/APP_INSTALLED.json"))
        StubBackend.start(0, data.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")
            // No placement is passed to startExample, so a started screen can only come from the
            // trigger.
            val screen = Host.waitFor { Host.nextScreen(activity) }
            Host.waitUntil { "Go Premium" in Host.texts(screen.get().window.decorView) }
        }
    }
}
