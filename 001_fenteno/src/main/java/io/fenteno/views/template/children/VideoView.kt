/*
 * Picks a player view for a video component and passes lifecycle events on to it. When the chosen
 * view implements PLYPlayerInterface, setup hands it the URL and playback options, onDisplayed
 * schedules play after a short delay, onHidden pauses it and onDestroy releases it. A plain View
 * fallback receives none of these calls. Every path cancels any pending play job first, so a hide
 * or destroy that arrives during the delay stops playback from starting.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYPlayerInterface
import io.fenteno.views.template.models.Video
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VideoView(override val context: Context, override val component: Video) : ChildView<Video>(context, component) {
    /**
     * A player registered through Fenteno.getPlayerView() wins over the optional PLYPlayerView
     * module. With neither, an empty View stands in, so the layout always has a view to add.
     */
    override val view: View = if (hasProvidedPlayer()) getClientPlayerView() else if (hasPlayerModule()) getPLYPlayerView() else View(context)

    /**
     * Holds the delayed play that is still waiting, so later display, hide or destroy calls can
     * cancel it before it runs.
     */
    private var playJob: Job? = null

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val videoUrl = component.videoUrl
        // Without a URL the player is left unconfigured.
        if (view is PLYPlayerInterface && videoUrl != null) (view as PLYPlayerInterface).setup(
            videoUrl = videoUrl,
            contentMode = component.contentMode,
            isMuted = component.isMuted,
            shouldRepeat = component.repeat
        )
    }

    override fun onDisplayed() {
        super.onDisplayed()
        if (view is PLYPlayerInterface) {
            // Cancelling before relaunching means repeated onDisplayed calls leave at most one
            // pending play.
            playJob?.cancel()
            playJob = launch {
                // If onHidden or onDestroy runs within these 100 ms, the job is cancelled and
                // play() is never reached.
                delay(100)
                (view as PLYPlayerInterface).play()
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        // Cancelling before pausing stops a pending delayed play from restarting playback after
        // the pause.
        playJob?.cancel()
        if (view is PLYPlayerInterface) (view as PLYPlayerInterface).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        playJob?.cancel()
        if (view is PLYPlayerInterface) (view as PLYPlayerInterface).release()
    }

    /**
     * Only checks whether the class can be loaded; any exception, such as ClassNotFoundException,
     * counts as the module being absent.
     */
    private fun hasPlayerModule(): Boolean {
        return try {
            Class.forName("io.fenteno.player.PLYPlayerView")
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reflection needs a constructor that takes a single Context; on any failure it logs and
     * returns an empty View, so the view field is still set.
     */
    private fun getPLYPlayerView(): View {
        return try {
            val clazz = Class.forName("io.fenteno.player.PLYPlayerView")
            val constructor = clazz.getDeclaredConstructor(Context::class.java)
            constructor.newInstance(context) as View
        } catch (e: java.lang.Exception) {
            PLYLogger.e("Unable to create instance of PLYPlayerView", e)
            View(context)
        }
    }

    /**
     * A String result is treated as a class name and instantiated through a Context constructor; a
     * View result is used as it is; any other type gives an empty View.
     */
    private fun getClientPlayerView(): View = when (val clientPlayer = Fenteno.getPlayerView()) {
        is String -> {
            try {
                val clazz = Class.forName(clientPlayer)
                val constructor = clazz.getDeclaredConstructor(Context::class.java)
                constructor.newInstance(context) as View
            } catch (e: java.lang.Exception) {
                PLYLogger.e("Unable to create instance of player view", e)
                View(context)
            }
        }
        is View -> clientPlayer
        else -> View(context)
    }

    private fun hasProvidedPlayer() = Fenteno.getPlayerView() != null
}
