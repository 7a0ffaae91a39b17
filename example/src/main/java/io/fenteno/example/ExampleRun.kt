package io.fenteno.example

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Runs the example app with Robolectric as its host, against the stub backend, and prints what the
 * screens show. Settings (system properties): `fenteno.placement` (a placement to show, none by default),
 * `fenteno.stub.data` (the stub backend's data folder), `fenteno.stub.port` (its port, default any free
 * one), `fenteno.apiKey`, `fenteno.screenshots` (a folder for PNG screenshots, default target/screens),
 * `fenteno.tap` (texts to tap in turn on the paywall before its Close, comma-separated),
 * `fenteno.link` (a link that opens the app, e.g. `https://example.com/ply/redeem/<token>`).
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        if (System.getProperty("fenteno.log") != null) ShadowLog.stream = System.out
        val data = System.getProperty(StubBackend.DATA_PROPERTY)?.let { Path.of(it) }
        val placement = System.getProperty("fenteno.placement")?.takeIf { it.isNotBlank() }
        val link = System.getProperty("fenteno.link")?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        StubBackend.start(Integer.getInteger(StubBackend.PORT_PROPERTY, 0), data).use { backend ->
            val activity = Host.startExample(backend.baseUrl(), System.getProperty("fenteno.apiKey", "example-api-key"), placement, link)
            println("onInitialized: ${activity.status.text}")
            println("backend received: ${backend.requests()}")
            if (activity.status.text != "Fenteno ready") return
            val products = CoroutineScope(Dispatchers.Default).async { Fenteno.allProducts() }
            Host.waitUntil { products.isCompleted }
            products.getCompleted().forEach { product ->
                println("product ${product.vendorId}: " + product.plans.joinToString { "${it.vendorId} ${it.localizedFullPrice()}" })
            }
            show("example", activity)
            if (link != null) showLink(activity, backend)
            if (placement == null) return

            val screen = Host.tryOpenPaywall(activity)
            if (screen == null) return println("outcome: ${activity.status.text}")
            val paywall = screen.get()
            // Images arrive after the texts; an image that never loads leaves its place empty after 20 s.
            runCatching { Host.waitUntil { Host.images(paywall.window.decorView).all { it.drawable != null } } }
            show("paywall", paywall)
            // A person moves on through the screen (a flow's steps) before closing it.
            val taps = System.getProperty("fenteno.tap").orEmpty().split(',').filter { it.isNotBlank() }
            taps.forEach { text ->
                val before = Host.texts(paywall.window.decorView)
                Host.tap(paywall.window.decorView, text)
                runCatching { Host.waitUntil { paywall.isFinishing || Host.texts(paywall.window.decorView) != before } }
                if (paywall.isFinishing) println("screen closed after $text") else show("after-$text", paywall)
            }
            if (taps.isNotEmpty()) println("backend received: ${backend.requests()}")
            Host.tap(paywall.window.decorView, "Close")
            // The system destroys an activity that finishes.
            Host.waitUntil { paywall.isFinishing }
            screen.pause().stop().destroy()
            Host.waitUntil { activity.status.text.startsWith("Paywall closed") }
            println("outcome: ${activity.status.text}")
            Host.waitUntil { "PRESENTATION_CLOSED" in Host.eventNames(backend) }
            println("events received: ${Host.eventNames(backend)}")
        }
    }

    /** What the link opened: a redemption's outcome alert, or a screen (a preview's debug sheet is opened from its button). */
    private fun showLink(activity: Activity, backend: StubBackend) {
        val opened = runCatching { Host.waitFor { Host.dialog() as? AlertDialog ?: Host.nextScreen(activity)?.get() } }.getOrNull()
        println("backend received: ${backend.requests()}")
        if (opened is AlertDialog) println("link alert texts: ${Host.texts(opened.window!!.decorView)}")
        if (opened !is Activity) return
        Host.waitUntil { Host.texts(opened.window.decorView).isNotEmpty() }
        show("link", opened)
        Host.openDebugSheet(opened)?.let { println("debug sheet texts: ${Host.texts(it.window!!.decorView)}") }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("$name screen texts: ${Host.texts(root)}")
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

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleRun::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
