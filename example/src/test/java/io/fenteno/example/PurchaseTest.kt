/*
 * The plan a user taps on the onboarding paywall must be the one sent to the example app's store,
 * and a purchase the store does not complete must leave the paywall open. The event listener keeps
 * only plan-selected events, so its list shows which plans the taps chose. After Subscribe the
 * test waits until the store holds a purchase, then idles the main looper for two seconds so the
 * cancelled result can come back to the paywall.
 */
package io.fenteno.example

import android.os.Looper
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.stub.backend.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PurchaseTest {
    @Test
    fun theChosenPlanGoesToTheStoreAndAnUnpaidPurchaseKeepsThePaywallOpen() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "onboarding")
            val selected = mutableListOf<String?>()
            Fenteno.eventListener = object : EventListener {
                override fun onEvent(event: PLYEvent) { if (event is PLYEvent.PlanSelected) selected += event.selectedPlanVendorId }
            }
            val screen = Host.openPaywall(activity)
            val root = screen.get().window.decorView

            Host.tap(root, "Monthly - $4.99 / month")
            Host.tap(root, "Subscribe")
            Host.waitUntil { ExampleActivity.STORE.currentPurchase != null }
            // The store ends the purchase cancelled; the paywall takes it in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            assertEquals("monthly", ExampleActivity.STORE.currentPurchase?.plan?.vendorId)
            // The plan a person picks is the one PLAN_SELECTED names, not the yearly plan picked before.
            assertEquals(listOf("monthly"), selected)
            // An activity that is not finishing means the paywall stayed open after the cancelled
            // purchase.
            assertFalse(screen.get().isFinishing)
        }
    }
}
