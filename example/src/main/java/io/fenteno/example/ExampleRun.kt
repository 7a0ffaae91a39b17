package io.fenteno.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.stub.backend.StubBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Runs the example app with Robolectric as its host, against the stub backend, and prints what the
 * screens show. Settings (system properties): `fenteno.placement` (a placement to show, none by default),
 * `fenteno.stub.data` (the stub backend's data folder), `fenteno.apiKey`, `fenteno.screenshots` (a folder
 * for PNG screenshots, default target/screens).
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        if (System.getProperty("fenteno.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        val data = System.getProperty(StubBackend.DATA_PROPERTY)?.let { Path.of(it) }
        StubBackend.start(0, data).use { backend ->
            val intent = Intent(Intent.ACTION_MAIN)
                .setClassName("io.fenteno.example", ExampleActivity::class.java.name)
                .putExtra(ExampleActivity.EXTRA_BACKEND, backend.baseUrl())
                .putExtra(ExampleActivity.EXTRA_API_KEY, System.getProperty("fenteno.apiKey", "example-api-key"))
                .putExtra(ExampleActivity.EXTRA_PLACEMENT, System.getProperty("fenteno.placement")?.takeIf { it.isNotBlank() })
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            waitUntil { activity.status.text.startsWith("Fenteno ") }
            println("onInitialized: ${activity.status.text}")
            println("backend received: ${backend.requests()}")
            val products = CoroutineScope(Dispatchers.Default).async { Fenteno.allProducts() }
            waitUntil { products.isCompleted }
            products.getCompleted().forEach { product ->
                println("product ${product.vendorId}: " + product.plans.joinToString { "${it.vendorId} ${it.localizedFullPrice()}" })
            }
            show("example", activity)

            if (System.getProperty("fenteno.placement").isNullOrBlank()) return
            activity.showPaywall()
            val started = waitFor { shadowOf(activity.application).nextStartedActivity }
            val screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup()
            val paywall = screen.get()
            waitUntil { texts(paywall.window.decorView).isNotEmpty() }
            show("paywall", paywall)
            tap(findText(paywall.window.decorView, "Close"))
            // The system destroys an activity that finishes.
            waitUntil { paywall.isFinishing }
            screen.pause().stop().destroy()
            waitUntil { activity.status.text.startsWith("Paywall closed") }
            println("outcome: ${activity.status.text}")
            waitUntil { backend.events().any { "PRESENTATION_CLOSED" in it } }
            println("events received: ${backend.events().flatMap { EVENT_NAME.findAll(it).map { m -> m.groupValues[1] }.toList() }}")
        }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("$name screen texts: ${texts(root)}")
        val folder = File(System.getProperty("fenteno.screenshots", "target/screens")).apply { mkdirs() }
        runCatching {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File(folder, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$name screenshot: ${File(folder, "$name.png").absolutePath}")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps a view as a person would: the click goes to the first view up the tree that listens for it. */
    private fun tap(view: View?) {
        // A person looks at the screen before tapping; the SDK ignores taps within a second of its start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        var target = view
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target?.performClick()
    }

    private fun waitUntil(condition: () -> Boolean) {
        waitFor { if (condition()) true else null }
    }

    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the example did not get there within 20 s")
    }

    companion object {
        private val EVENT_NAME = Regex("\"name\"\\s*:\\s*\"([A-Z_]+)\"")

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
