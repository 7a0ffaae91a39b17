/*
 * Shows a video as a presentation child. The view comes, in order, from Fenteno.playerView, then
 * from the optional io.fenteno.player.PLYPlayerView class loaded by reflection, and lastly from a
 * blank View. Only a view implementing PLYPlayerInterface gets the URL, play, pause or release.
 * playJob holds the delayed start from onDisplayed, and every later lifecycle call cancels it, so
 * a play cannot fire after a pause or release.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import io.fenteno.common.fentenoScope
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYPlayerInterface
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.models.Video
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.view.ViewGroup
import java.lang.reflect.Constructor

internal class VideoView(
    override val context: Context,
    override val component: Video
) : ChildView<Video>(context, component) {

    /**
     * A client player wins even when the player module is present; the blank View ignores all
     * player calls.
     */
    override val view: View =
        if (hasProvidedPlayer()) {
            getClientPlayerView()
        } else if (hasPlayerModule()) {
            getPLYPlayerView()
        } else {
            View(context)
        }

    /**
     * This is null until the first display; it is replaced on each display and cancelled on hide,
     * destroy and redisplay.
     */
    private var playJob: Job? = null

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        display(component.videoUrl())
    }

    private fun display(url: String?) {
        (view as? PLYPlayerInterface)?.let { player ->
            url?.let {
                // A null url makes this a no-op; contentMode, isMuted and repeat are passed to the
                // player unchanged.
                player.setup(
                    it,
                    component.contentMode,
                    component.isMuted,
                    component.repeat
                )
            }
        }
    }

    override fun updateState(state: ComponentState, action: PresentationAction?) {
        super.updateState(state, action)
        // Any state other than selected goes back to the normal video URL.
        val url = if (state == ComponentState.selected) {
            component.selectedVideoUrl()
        } else {
            component.videoUrl()
        }
        display(url)
    }

    override fun onDisplayed() {
        super.onDisplayed()
        (view as? PLYPlayerInterface)?.let { player ->
            playJob?.cancel()
            // Cancelling first means two quick displays leave only one pending play.
            playJob = fentenoScope.launch {
                delay(100) // short delay before starting playback
                player.play()
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        // Cancelling before the pause keeps a play still waiting in its 100 ms delay from
        // restarting the video.
        playJob?.cancel()
        (view as? PLYPlayerInterface)?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling before release keeps the delayed play from reaching a released player.
        playJob?.cancel()
        (view as? PLYPlayerInterface)?.release()
    }

    //region Player Module

    private fun hasPlayerModule(): Boolean {
        // This only checks that the class loads; any exception counts as the module being absent.
        return try {
            Class.forName("io.fenteno.player.PLYPlayerView")
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun getPLYPlayerView(): View {
        try {
            val pv = Class.forName("io.fenteno.player.PLYPlayerView")
            val declaredConstructor: Constructor<*> =
                pv.getDeclaredConstructor(Context::class.java)
            // The class needs a constructor taking just a Context; any failure is logged and a
            // blank View is returned.
            return declaredConstructor.newInstance(context) as View
        } catch (e: Exception) {
            PLYLogger.e("Unable to create instance of PLYPlayerView", e)
        }
        return View(context)
    }

    //endregion

    //region Custom player

    private fun getClientPlayerView(): View {
        // A String is treated as a class name and built by reflection, a View is used as it is,
        // and any other type gives a blank View.
        return when (val playerView = Fenteno.playerView) {
            is String -> {
                try {
                    val pv = Class.forName(playerView)
                    val declaredConstructor: Constructor<*> =
                        pv.getDeclaredConstructor(Context::class.java)
                    declaredConstructor.newInstance(context) as View
                } catch (e: Exception) {
                    View(context).apply {
                        PLYLogger.e("Unable to create instance of player view", e)
                    }
                }
            }

            is View -> playerView

            else -> View(context)
        }
    }

    private fun hasProvidedPlayer(): Boolean {
        // Any non-null value counts, even a type getClientPlayerView cannot use; in that case a
        // blank View is shown and the player module is never tried.
        return Fenteno.playerView != null
    }

    //endregion

}
