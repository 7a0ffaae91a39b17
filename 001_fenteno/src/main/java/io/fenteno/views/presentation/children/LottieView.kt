/*
 * Shows an animation as a presentation child. The view comes from the client factory in
 * Fenteno.lottieView when one is set, and otherwise is a PLYLottieView. setup loads the normal
 * animation URL. updateState swaps between the selected URL and the normal URL. Loading and
 * playback run only when the view implements PLYLottieInterface. onDisplayed starts playback after
 * a 100 ms delay on fentenoScope, and onHidden and onDestroy stop it.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYLottieInterface
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.PLYLottieView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LottieView(
    override val context: Context,
    override val component: Lottie
) : ChildView<Lottie>(context, component) {

    /**
     * Chosen once at construction, so setting or clearing Fenteno.lottieView later does not affect
     * an existing LottieView.
     */
    override val view: View =
        if (hasProvidedLottieView()) {
            getClientLottieView()
        } else {
            PLYLottieView(context)
        }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        displayLottie(component.animationUrl())
        // Posted to the view's queue, so the caps run after setup returns; a value of 0 or less
        // leaves that limit unchanged, and views that are not ImageViews are skipped.
        view.post {
            if (componentMaxHeight > 0 && view is ImageView) {
                (view as ImageView).maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0 && view is ImageView) {
                (view as ImageView).maxWidth = componentMaxWidth
            }
        }
    }

    private fun displayLottie(url: String?) {
        (view as? PLYLottieInterface)?.let { lottie ->
            url?.let {
                // A null url does nothing and keeps the current animation; repeat and zoomToFill
                // are nullable, and only true turns looping or cropping on.
                lottie.setup(
                    it,
                    component.repeat == true,
                    if (component.zoomToFill == true) {
                        ImageView.ScaleType.CENTER_CROP
                    } else {
                        ImageView.ScaleType.CENTER_INSIDE
                    }
                )
            }
        }
    }

    override fun updateState(state: ComponentState, action: PresentationAction?) {
        super.updateState(state, action)
        // Any state other than selected falls back to the normal animation URL.
        val url = if (state == ComponentState.selected) {
            component.animationSelectedUrl()
        } else {
            component.animationUrl()
        }
        displayLottie(url)
    }

    fun play() {
        (view as? PLYLottieInterface)?.let { lottie ->
            fentenoScope.launch {
                delay(100) // short delay before starting playback
                // No job is kept, so each call launches its own delayed play that stop cannot
                // cancel.
                lottie.play()
            }
        }
    }

    fun stop() {
        (view as? PLYLottieInterface)?.let { lottie ->
            fentenoScope.launch {
                lottie.stop()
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

    private fun getClientLottieView(): View {
        // A null factory result gives a blank View that fails every PLYLottieInterface cast, so
        // nothing plays; a result that is not an ImageView makes this cast throw.
        return (Fenteno.lottieView?.invoke() as ImageView?) ?: View(context)
    }

}
