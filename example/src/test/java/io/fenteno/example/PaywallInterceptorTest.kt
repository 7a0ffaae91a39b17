/*
 * A purchase interceptor set for the Purchase action must receive taps on the paywall's Subscribe
 * button in place of the store, and removing it must send the next tap to the store. The
 * interceptor records each plan's vendor id and answers SUCCESS later, through a post to the main
 * looper, so the test idles that looper before checking that the store holds no purchase. After
 * removal the same tap has to reach the store while the recorded list keeps its single entry.
 */
package io.fenteno.example

import android.os.Handler
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYActionInterceptorCallback
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PaywallInterceptorTest {
    @Test
    fun anInterceptedPurchaseDoneByTheAppSkipsTheStoreUntilTheInterceptorIsRemoved() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "onboarding")
            val intercepted = mutableListOf<String?>()
            Fenteno.setPaywallActionsInterceptor(PLYPresentationAction.Purchase::class, object : PLYActionInterceptorCallback {
                override fun onIntercept(info: PLYInterceptorInfo, action: PLYPresentationAction, result: (PLYInterceptResult) -> Unit) {
                    // The cast holds because the interceptor is registered only for the Purchase
                    // class.
                    intercepted += (action as PLYPresentationAction.Purchase).plan.vendorId
                    // The app answers later, once its own purchase is done.
                    Handler(Looper.getMainLooper()).post { result(PLYInterceptResult.SUCCESS) }
                }
            })
            val root = Host.openPaywall(activity).get().window.decorView

            Host.tap(root, "Subscribe")
            Host.waitUntil { intercepted.isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("yearly"), intercepted)
            assertNull(ExampleActivity.STORE.currentPurchase)

            Fenteno.removePaywallActionsInterceptor(PLYPresentationAction.Purchase::class)
            Host.tap(root, "Subscribe")
            Host.waitUntil { ExampleActivity.STORE.currentPurchase != null }
            assertEquals(listOf("yearly"), intercepted)
        }
    }
}
