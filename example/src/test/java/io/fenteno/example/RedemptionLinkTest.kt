/*
 * Starting the example app from a redemption link must make the SDK redeem it only once the
 * configuration has been fetched. When the backend rejects the token, the user must see an
 * invalid-link alert.
 */
package io.fenteno.example

import android.app.AlertDialog
import android.net.Uri
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RedemptionLinkTest {
    @Test
    fun aRedemptionLinkThatOpensTheAppIsRedeemedOnceTheConfigurationHasLoaded() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            Host.startExample(backend.baseUrl(), "test-key", link = Uri.parse("https://example.com/ply/redeem/web-token-1"))

            // The stub backend knows no token: after the progress dialog, the user is told the link is not valid.
            val alert = Host.waitFor { Host.dialog() as? AlertDialog }
            assertEquals(listOf("Invalid link", "This link is not valid.", "OK"), Host.texts(alert.window!!.decorView))
            val paths = backend.requests().map { it.path() }
            val redeemed = paths.indexOfFirst { it.endsWith("/redemptions") }
            // Compares first positions in request order; if no redemption request was made,
            // indexOfFirst gives -1 and the check fails.
            assertTrue(redeemed > paths.indexOfFirst { it.endsWith("/configuration") })
        }
    }
}
