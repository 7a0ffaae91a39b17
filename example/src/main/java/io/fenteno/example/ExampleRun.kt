package io.fenteno.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.stub.backend.StubBackend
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
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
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
            show("example", activity)

            if (System.getProperty("fenteno.placement").isNullOrBlank()) return
            activity.showPaywall()
            val started = waitFor { shadowOf(activity.application).nextStartedActivity }
            val paywall = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
            waitUntil { texts(paywall.window.decorView).isNotEmpty() }
            show("paywall", paywall)
            findText(paywall.window.decorView, "Close")?.performClick()
            waitUntil { activity.status.text.startsWith("Paywall closed") }
            println("outcome: ${activity.status.text}")
            println("events received: ${backend.events()}")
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
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
