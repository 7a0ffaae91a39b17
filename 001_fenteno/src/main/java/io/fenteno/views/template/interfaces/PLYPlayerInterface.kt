/*
 * Contract for a media player set up from a URL, content mode and mute flag, with repeat
 * defaulting to true, then played, paused and released.
 */
package io.fenteno.views.template.interfaces

interface PLYPlayerInterface {
    fun setup(
        url: String,
        contentMode: String,
        isMuted: Boolean,
        repeat: Boolean = true
    )

    fun play()

    fun pause()

    fun release()

}
