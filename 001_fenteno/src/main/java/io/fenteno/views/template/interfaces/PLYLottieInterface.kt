/*
 * Contract for an animation view configured from a URL, repeat flag and scale type, then played or
 * stopped.
 */
package io.fenteno.views.template.interfaces

import android.widget.ImageView

interface PLYLottieInterface {
    fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType)

    fun play()

    fun stop()
}
