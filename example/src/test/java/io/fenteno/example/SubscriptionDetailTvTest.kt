/*
 * The TV subscriptions screen must open and stay open when it is started by class name with no
 * subscription chosen. The intent carries only the type extra 0, and the screen must show the
 * Subscriptions and Change plan texts.
 */
package io.fenteno.example

import android.content.Intent
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SubscriptionDetailTvTest {
    @Test
    fun theTvSubscriptionDetailOpensWithoutASubscription() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")
            // As the system brings the screen back after the app's process was gone: no subscription is chosen.
            activity.startActivity(Intent().setClassName(activity, "io.fenteno.views.subscriptions.tv.PLYSubscriptionsActivity").putExtra("type", 0))
            // The non-null assertion fails the test if the start produced no screen.
            val screen = Host.nextScreen(activity)!!

            assertFalse(screen.get().isFinishing)
            assertTrue(Host.texts(screen.get().window.decorView).containsAll(listOf("Subscriptions", "Change plan")))
        }
    }
}
