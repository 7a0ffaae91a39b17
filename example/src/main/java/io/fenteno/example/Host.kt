package io.fenteno.example

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.fenteno.stub.backend.StubBackend
import io.fenteno.views.debug.DebugFabButton
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * What the system does for the example app when Robolectric is its host: it starts activities, lets the
 * main thread run, and lets a person read and tap the screen.
 */
internal object Host {
    /** The example's screen that [startExample] started last: the system moves it to the background and back. */
    lateinit var exampleScreen: ActivityController<ExampleActivity>
        private set

    /**
     * Starts [ExampleActivity] against [backend] with [apiKey] (and [userId]), showing [placement] on request,
     * opened from [link] if given.
     */
    fun startExample(backend: String?, apiKey: String, placement: String? = null, link: Uri? = null, userId: String? = null): ExampleActivity {
        val intent = Intent(Intent.ACTION_MAIN, link)
            .setClassName("io.fenteno.example", ExampleActivity::class.java.name)
            .putExtra(ExampleActivity.EXTRA_BACKEND, backend)
            .putExtra(ExampleActivity.EXTRA_API_KEY, apiKey)
            .putExtra(ExampleActivity.EXTRA_PLACEMENT, placement)
            .putExtra(ExampleActivity.EXTRA_USER_ID, userId)
        installContentProviders()
        exampleScreen = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = exampleScreen.get()
        waitUntil { activity.status.text.startsWith("Fenteno ") }
        return activity
    }

    /**
     * Creates the content providers that the app's manifest declares, as the system does before the app's
     * first activity (androidx.startup's provider starts the process lifecycle).
     */
    private fun installContentProviders() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
    }

    /** The activity that [from] asked the system to start, created and shown, or null if none was asked for. */
    fun nextScreen(from: Activity): ActivityController<out Activity>? {
        val started = shadowOf(from.application).nextStartedActivity ?: return null
        val type = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, started).setup()
    }

    /** Taps the example's button and returns the paywall screen once it shows its texts. */
    fun openPaywall(activity: ExampleActivity): ActivityController<out Activity> =
        tryOpenPaywall(activity) ?: throw AssertionError("the paywall showed no screen: ${activity.status.text}")

    /** As [openPaywall], or null when the display ended without a screen (the status line tells how). */
    fun tryOpenPaywall(activity: ExampleActivity): ActivityController<out Activity>? {
        activity.showPaywall()
        val screen = waitFor { nextScreen(activity) ?: activity.status.text.takeIf { it.startsWith("Paywall closed") } }
        if (screen !is ActivityController<*>) return null
        waitUntil { texts(screen.get().window.decorView).isNotEmpty() }
        return screen as ActivityController<out Activity>
    }

    /** The texts a person sees under [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The images a person sees under [view], in order. */
    fun images(view: View): List<ImageView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ImageView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the text [text] under [root] as a person would: the click goes to the first view up the tree that listens. */
    fun tap(root: View, text: String) {
        // A person looks at the screen before tapping; the SDK ignores taps within a second of its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // What the SDK does off the main thread for the last tap (a plan's selection) lands in real time.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        var target = findText(root, text)
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        target?.performClick()
    }

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** The dialog on screen, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the debug button of [screen] (a preview's), and returns the debug sheet it opens; null without a button. */
    fun openDebugSheet(screen: Activity): Dialog? {
        waitUntil { texts(screen.window.decorView).isNotEmpty() }
        val button = debugButton(screen.window.decorView) ?: return null
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        return waitFor { dialog() }
    }

    private fun debugButton(view: View): DebugFabButton? = when (view) {
        is DebugFabButton -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { debugButton(view.getChildAt(it)) }
        else -> null
    }

    /** The names of the events [backend] received, in order. */
    fun eventNames(backend: StubBackend): List<String> =
        backend.events().flatMap { body -> EVENT_NAME.findAll(body).map { it.groupValues[1] }.toList() }

    fun waitUntil(condition: () -> Boolean) {
        waitFor { if (condition()) true else null }
    }

    /** Lets the main thread run until [value] gives something, for 20 s at most. */
    fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the example did not get there within 20 s")
    }

    private val EVENT_NAME = Regex("\"name\"\\s*:\\s*\"([A-Z_]+)\"")
}
