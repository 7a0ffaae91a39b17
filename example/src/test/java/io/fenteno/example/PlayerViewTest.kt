/*
 * An app can supply its own video player and Lottie view, and the SDK must hand them a paywall's
 * media URLs and then start them. A placement with a label, a video and a Lottie component is
 * written into a copy of the sample data. One AppMediaView instance is set as the player, and a
 * factory creating new ones is set as the Lottie view. Each view writes its setup calls and plays
 * into its own list, which the test reads once the paywall opens and again after idling the main
 * looper.
 */
package io.fenteno.example

import android.content.Context
import android.os.Looper
import android.widget.ImageView
import io.fenteno.ext.Fenteno
import io.fenteno.stub.backend.StubBackend
import io.fenteno.views.template.interfaces.PLYLottieInterface
import io.fenteno.views.template.interfaces.PLYPlayerInterface
import java.io.File
import java.time.Duration
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PlayerViewTest {
    /** The app's own player and Lottie view (the SDK takes a Lottie view as an ImageView): it notes the URLs the SDK hands it. */
    private class AppMediaView(context: Context, val calls: MutableList<String>) : ImageView(context), PLYPlayerInterface, PLYLottieInterface {
        override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) { calls += "video $url" }
        override fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType) { calls += "lottie $url" }
        override fun play() { calls += "play" }
        /**
         * Pause, release and stop are not recorded; the test checks only setup and play.
         */
        override fun pause() = Unit
        override fun release() = Unit
        override fun stop() = Unit
    }

    @Test
    fun theAppsPlayerAndLottieViewsGetTheirUrlsAndPlay() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        File(data, "placements/media.json").writeText(
            """{"presentation": {"id": "pres-media", "vendor_id": "media_screen", "placement_vendor_id": "media",
              "root_component": {"type": "vstack", "components": [
                {"type": "label", "text": "Watch"},
                {"type": "video", "video_url": "https://example.com/intro.mp4"},
                {"type": "lottie", "animation_url": "https://example.com/confetti.json"}]}}}"""
        )
        StubBackend.start(0, data.toPath()).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), "test-key", "media")
            val video = mutableListOf<String>()
            val lottie = mutableListOf<String>()
            Fenteno.playerView = AppMediaView(activity, video)
            // A factory rather than a single view, so each Lottie component can get a view of its
            // own; all of them write to the same list.
            Fenteno.lottieView = { AppMediaView(activity, lottie) }

            Host.openPaywall(activity)

            // The setups are asserted straight after openPaywall returns, so they must already
            // have happened while the screen was built.
            assertEquals("video https://example.com/intro.mp4", video.first())
            assertEquals("lottie https://example.com/confetti.json", lottie.first())
            // Once the screen shows, the SDK starts them (the video a moment later).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Host.waitUntil { "play" in video && "play" in lottie }
        }
    }
}
