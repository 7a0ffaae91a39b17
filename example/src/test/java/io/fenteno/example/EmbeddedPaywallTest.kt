/*
 * Checks that a preloaded paywall can be embedded in the example's own screen, first as a view and
 * then as a fragment, and that each calls back with BUTTON as its close reason after Close is
 * tapped. Both are placed under the activity's content view, so texts are read and tapped there.
 */
package io.fenteno.example

import android.view.ViewGroup
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.preload
import io.fenteno.stub.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class EmbeddedPaywallTest {
    @Test
    fun anEmbeddedViewAndFragmentCallBackWithTheCloseOutcome() {
        StubBackend.start(0, SAMPLE_DATA.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key")
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!

            var view: PLYPresentationOutcome? = null
            // The outcome callback only stores into a local variable, and waitFor polls it until
            // it is set.
            content.addView(preload().buildView(activity) { view = it })
            Host.waitUntil { "Go Premium" in Host.texts(content) }
            Host.tap(content, "Close")
            assertEquals(PLYCloseReason.BUTTON, Host.waitFor { view }.closeReason)

            var fragment: PLYPresentationOutcome? = null
            // The fragment goes into the same content container that holds the view added above.
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, preload().getFragment { fragment = it })
                .commit()
            Host.waitUntil { "Go Premium" in Host.texts(content) }
            Host.tap(content, "Close")
            assertEquals(PLYCloseReason.BUTTON, Host.waitFor { fragment }.closeReason)
        }
    }

    /**
     * Preloads the onboarding placement and waits for its callback to give the loaded
     * presentation; the callback's second argument is ignored. Each call loads again, so the view
     * and the fragment get separate presentations.
     */
    private fun preload(): PLYPresentationBase.Loaded {
        var loaded: PLYPresentationBase.Loaded? = null
        PLYPresentation { placementId("onboarding") }.preload { presentation, _ -> loaded = presentation }
        return Host.waitFor { loaded }
    }
}
