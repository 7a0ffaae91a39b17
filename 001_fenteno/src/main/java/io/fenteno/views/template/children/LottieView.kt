/*
 * Plays a Lottie animation in either a view built by the client app's factory on
 * Fenteno.lottieView or the built-in PLYLottieView. Only views implementing PLYLottieInterface get
 * the animation URL and playback calls; any other view is shown as is. Playback follows
 * visibility: onDisplayed starts it in a coroutine after a 100 ms delay, while onHidden and
 * onDestroy stop it.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYLottieInterface
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.views.PLYLottieView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
internal class LottieView(
    override val context: Context,
    override val component: Lottie
) : ChildView<Lottie>(context, component) {

    /**
     * The view is chosen once at construction, so a factory set later is not picked up by existing
     * instances.
     */
    override val view: View = if (hasProvidedLottieView()) getClientLottieView() else PLYLottieView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Without an animationUrl the view stays unconfigured. A null repeat or zoomToFill counts
        // as false, and zoomToFill picks CENTER_CROP over CENTER_INSIDE.
        if (view is PLYLottieInterface && component.animationUrl != null) {
            view.setup(
                component.animationUrl,
                component.repeat == true,
                if (component.zoomToFill == true) android.widget.ImageView.ScaleType.CENTER_CROP
                else android.widget.ImageView.ScaleType.CENTER_INSIDE
            )
        }

        view.post {
            // Max bounds apply only to ImageView-based views; a client view of another type
            // ignores them.
            if (componentMaxHeight > 0 && view is android.widget.ImageView) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0 && view is android.widget.ImageView) {
                view.maxWidth = componentMaxWidth
            }
        }
    }

    fun play() {
        if (view is PLYLottieInterface) {
            // Start playback after a short delay
            launch {
                delay(100)
                (view as PLYLottieInterface).play()
            }
        }
    }

    fun stop() {
        if (view is PLYLottieInterface) {
            launch {
                (view as PLYLottieInterface).stop()
            }
        }
    }

    override fun onDisplayed() {
        play()
    }

    override fun onHidden() {
        stop()
    }

    override fun onDestroy() {
        stop()
    }

    private fun hasProvidedLottieView(): Boolean {
        return Fenteno.lottieView != null
    }

    // Uses the view supplied by the client app, or an empty view if it provides none
    private fun getClientLottieView(): View {
        return Fenteno.lottieView?.invoke() ?: View(context)
    }
}
