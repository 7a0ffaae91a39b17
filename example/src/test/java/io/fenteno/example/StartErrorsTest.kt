/*
 * Starting the SDK without a context, or with an API key of a single space, must report a
 * configuration error to the initialization callback.
 */
package io.fenteno.example

import androidx.test.core.app.ApplicationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartErrorsTest {
    @Test
    fun withoutAContextOrAnApiKeyTheStartEndsInAConfigurationError() {
        // Both errors must already be here when the assertion runs, since the test neither waits
        // nor idles a looper.
        val results = mutableListOf<PLYError?>()
        Fenteno { apiKey("test-key"); onInitialized { results += this } }.start()
        Fenteno {
            context(ApplicationProvider.getApplicationContext())
            apiKey(" ")
            onInitialized { results += this }
        }.start()

        // PLYError.Configuration is internal to the SDK; the app sees its class and message.
        assertEquals(listOf("Configuration", "Configuration"), results.map { it?.javaClass?.simpleName })
    }
}
