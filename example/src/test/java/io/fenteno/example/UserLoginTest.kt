/*
 * A user id given as the text "null" must leave the SDK anonymous, and its configuration request
 * must say it is not logged in. Logging in while the device records an anonymous purchase must
 * transfer that purchase. Logging out must return the SDK to requests that name no user. Before
 * the login, the purchase flag is written straight into the SDK's shared preferences. Each check
 * in the login wait idles the paused main looper for one second, so the polling can run until the
 * callback answers.
 */
package io.fenteno.example

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.stub.backend.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class UserLoginTest {
    @Test
    fun aPlaceholderIdStaysAnonymousAndALoginTransfersTheAnonymousPurchasesUntilLogout() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            Host.startExample(backend.baseUrl(), "test-key", userId = "null")

            assertTrue(Fenteno.isAnonymous())
            assertEquals("0", backend.requests().first { it.path.endsWith("/configuration") }.headers["X-IS-LOGGED-IN"])

            // The device holds a purchase made while anonymous.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("io.fenteno.storage", Context.MODE_PRIVATE)
                .edit().putString("has_purchased", "true").commit()
            var restored: Boolean? = null
            Fenteno.userLogin("user-42") { restored = it }
            // The SDK polls the transfer once a second.
            Host.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); restored != null }

            assertEquals(true, restored)
            // The transfer request carries the user id Base64-encoded with no line breaks, so the
            // expected header is built the same way.
            val user = Base64.encodeToString("user-42".toByteArray(), Base64.NO_WRAP)
            assertEquals(user, backend.requests().first { it.toString() == "POST /users/transfers" }.headers["X-USER-VENDOR-ID"])

            // Clearing the recorded requests first means the check after logout sees only the
            // requests made since.
            backend.reset()
            Fenteno.userLogout()
            assertTrue(Fenteno.isAnonymous())
            // The subscriptions are fetched again for the anonymous user.
            Host.waitUntil { backend.requests().isNotEmpty() }
            assertFalse(backend.requests().any { "X-USER-VENDOR-ID" in it.headers })
        }
    }
}
