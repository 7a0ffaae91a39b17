/*
 * Checks which content id goes with a paywall's events and its purchase. The first display passes
 * contentId, picks a plan, taps Subscribe and reads the list the SDK keeps in its cache folder.
 * The second display gives no id, and the PRESENTATION_VIEWED events that reached the stub backend
 * are compared in order.
 */
package io.fenteno.example

import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.display
import io.fenteno.stub.backend.StubBackend
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ContentIdTest {
    @Test
    fun theAppsContentIdGoesWithTheEventsAndThePurchaseAndTheBackendsStaysWithoutOne() {
        StubBackend.start(0, CONSOLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")

            // The app's id wins over the one the backend gives the paywall, and goes with a purchase started there.
            PLYPresentation { placementId("article"); contentId("article-42") }.display(activity) {}
            val screen = Host.waitFor { Host.nextScreen(activity) }
            val root = screen.get().window.decorView
            Host.waitUntil { Host.texts(root).isNotEmpty() }
            // The plan is tapped before Subscribe so that the purchase is started for that plan.
            Host.tap(root, "Monthly - $4.99 / month")
            Host.tap(root, "Subscribe")
            val kept = File(activity.cacheDir, "fenteno/content_ids.json")
            Host.waitUntil { kept.exists() && "article-42" in kept.readText() }
            // Exact equality also checks that the list holds one entry, pairing the product with
            // the app's id.
            assertEquals("""[{"product_id":"com.example.monthly","content_id":"article-42"}]""", kept.readText())
            Host.tap(root, "Close")
            Host.waitUntil { screen.get().isFinishing }
            // The first screen is finished and destroyed as the system would do it, so the next
            // nextScreen gives the second display's screen.
            screen.pause().stop().destroy()

            // Without an id of the app's, the backend's stays.
            PLYPresentation { placementId("article") }.display(activity) {}
            Host.waitFor { Host.nextScreen(activity) }
            // Each display sends one PRESENTATION_VIEWED, so two ids mean both displays were
            // viewed.
            Host.waitUntil { viewedContentIds(backend).size == 2 }
            assertEquals(listOf("article-42", "backend-7"), viewedContentIds(backend))
        }
    }

    /**
     * Each body the backend received is parsed as an object with an events array, and only
     * PRESENTATION_VIEWED entries are kept.
     */
    private fun viewedContentIds(backend: StubBackend): List<String> = backend.events().flatMap { body ->
        val events = JSONObject(body).getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
            .filter { it.getString("name") == "PRESENTATION_VIEWED" }
            .map { it.getJSONObject("properties").optString("content_id") }
    }
}
