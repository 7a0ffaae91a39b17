package io.fenteno.example

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.managers.PLYSessionManager
import io.fenteno.stub.backend.StubBackend
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SessionTest {
    @Test
    fun anAppBackAfterHalfAnHourInTheBackgroundStartsANewSession() {
        val data = Files.createTempDirectory("stub-data").toFile()
        SAMPLE_DATA.copyRecursively(data)
        // APP_STARTED goes out at once rather than with the next batch (a minute later).
        val configuration = File(data, "configuration.json")
        configuration.writeText(configuration.readText().replace("\"high_priority_events\": [", "\"high_priority_events\": [\"APP_STARTED\", "))
        StubBackend.start(0, data.toPath()).use { backend ->
            Host.startExample(backend.baseUrl(), "test-key")
            Host.waitUntil { "APP_STARTED" in Host.eventNames(backend) }

            Host.exampleScreen.pause().stop()
            // The process lifecycle tells of the stop 700 ms after the last activity stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
            val backgroundStartedAt = PLYSessionManager::class.java.getDeclaredField("backgroundStartedAt").apply { isAccessible = true }
            // The session manager heard of the stop.
            val stoppedAt = backgroundStartedAt.get(PLYSessionManager) as Date
            // Half an hour goes by in the background.
            backgroundStartedAt.set(PLYSessionManager, Date(stoppedAt.time - Duration.ofMinutes(31).toMillis()))

            Host.exampleScreen.start().resume()
            Host.waitUntil { Host.eventNames(backend).count { it == "APP_STARTED" } == 2 }
        }
    }
}
