package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Canvas
import androidx.appcompat.widget.AppCompatImageView
import io.fenteno.ext.PLYLogger

/**
 * The image view of an image component. A bitmap recycled under it (images are shared through
 * the image loader's memory cache) is skipped instead of crashing the draw pass.
 */
internal class PLYImageView(context: Context) : AppCompatImageView(context) {

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: RuntimeException) {
            PLYLogger.w("Image could not be drawn: ${e.message}")
        }
    }
}
