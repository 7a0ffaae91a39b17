/*
 * User attributes set and removed by the app are traced here. The listener must hear each change
 * with the APP source, and the attributes still present must go to the backend in the placement
 * request. A paywall select that writes an attribute back must be reported with the FENTENO
 * source. A placement with a multiple-choice select bound to the sports attribute is written into
 * a copy of the sample data. The listener turns array values into lists so they print as readable
 * text in the recorded lines.
 */
package io.fenteno.example

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.UserAttributeListener
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class UserAttributesTest {
    @Test
    fun theAppSetsAndRemovesAttributesThatThePaywallRequestAndItsSelectsRead() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        // A select whose options start from the "sports" attribute; "Done" writes the chosen ones back.
        File(data, "placements/sports.json").writeText(
            """{"presentation": {"id": "pres-sports", "vendor_id": "sports_screen", "placement_vendor_id": "sports",
              "selects": [{"id": "sports", "type": "multiple", "user_attribute": {"key": "sports", "type": "array:string"},
                           "options": [{"id": "o-tennis", "value": "tennis"}, {"id": "o-golf", "value": "golf"}]}],
              "root_component": {"type": "vstack", "components": [
                {"type": "label", "text": "Done", "on_tap": {"type": "validate_options", "select": {"id": "sports"}}}]}}}"""
        )
        StubBackend.start(0, data.toPath()).use { backend ->
            val heard = mutableListOf<String>()
            // Set before the start; the exact list of four checked below shows that the start
            // itself reports no attribute change.
            Fenteno.userAttributeListener = object : UserAttributeListener {
                override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {
                    heard += "set $key ${if (value is Array<*>) value.toList() else value} $source"
                }
                override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {
                    heard += "removed $key $source"
                }
            }
            val activity = Host.startExample(backend.baseUrl(), "test-key", "sports")

            Fenteno.setUserAttribute("city", PLYUserAttributeValue.StringValue("Lyon"), PLYDataProcessingLegalBasis.ESSENTIAL)
            Fenteno.setUserAttribute("age", PLYUserAttributeValue.IntValue(30), PLYDataProcessingLegalBasis.ESSENTIAL)
            Fenteno.removeUserAttribute("age")
            Fenteno.setUserAttribute("sports", PLYUserAttributeValue.StringArrayValue(listOf("golf")), PLYDataProcessingLegalBasis.ESSENTIAL)
            Host.waitUntil { heard.size == 4 }
            assertEquals(listOf("set city Lyon APP", "set age 30 APP", "removed age APP", "set sports [golf] APP"), heard)

            val screen = Host.openPaywall(activity)
            val request = backend.requests().first { it.path.endsWith("/for_placement/sports") }
            // Only city and sports remain, since age was removed; the body must hold exactly those
            // two, in the order they were set.
            assertTrue(request.body, request.body.contains("\"custom_attributes\":{\"city\":\"Lyon\",\"sports\":[\"golf\"]}"))

            // The attribute pre-selected its option: validating writes it back unchanged.
            Host.tap(screen.get().window.decorView, "Done")
            Host.waitUntil { heard.size == 5 }
            // A write back of an equal value still reaches the listener as a change, now under the
            // SDK's own source.
            assertEquals("set sports [golf] FENTENO", heard.last())
        }
    }
}
