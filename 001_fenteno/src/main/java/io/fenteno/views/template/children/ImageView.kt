/*
 * Shows a remote image for an Image component, using a plain ImageView on TV and an AppCompat one
 * elsewhere. Setup posts the real work so the view's measured size can be read. That work caps the
 * maximum size, maps the content mode to a scale type, picks the listed size that best fits the
 * view, and hands a request targeting this view to the shared Coil loader.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ImageRequest
import io.fenteno.common.isTV
import io.fenteno.managers.PLYManager
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Image

internal class ImageView(
    override val context: Context,
    override val component: Image
) : ChildView<Image>(context, component) {

    override val view: android.widget.ImageView =
        if (context.isTV()) {
            android.widget.ImageView(context)
        } else {
            AppCompatImageView(context)
        }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Max bounds are applied only when positive, so zero or less keeps the view's default
        // bounds.
        view.post {
            if (this@ImageView.componentMaxHeight > 0) {
                view.maxHeight = this@ImageView.componentMaxHeight
            }
            if (this@ImageView.componentMaxWidth > 0) {
                view.maxWidth = this@ImageView.componentMaxWidth
            }
            view.adjustViewBounds = true

            // A contentMode on the component overrides the style one; null or any value besides
            // "center" and "fit" ends as CENTER_CROP.
            val contentModeString = when {
                component.contentMode != null -> component.contentMode
                else -> component.style().contentMode
            }
            view.scaleType = when (contentModeString) {
                "center" -> android.widget.ImageView.ScaleType.CENTER_INSIDE
                "fit" -> android.widget.ImageView.ScaleType.FIT_CENTER
                else -> android.widget.ImageView.ScaleType.CENTER_CROP
            }

            // Load image with sized URL
            val width = view.measuredWidth.takeIf { it > 0 } ?: view.computeWidth(component.style().width, -1)
            val height = view.measuredHeight.takeIf { it > 0 } ?: view.computeHeight(component.style().height, -1)

            // Before measurement the measured size is 0, so the size comes from the style instead.
            val imageUrl = getImageUrl(width, height)
            val request = ImageRequest.Builder(view.context)
                .data(imageUrl)
                .target(view)
                .build()
            PLYManager.coilImageLoader.enqueue(request)
        }
    }


    /**
     * Example: for a 300x200 view with sizes 400x300, 600x250 and 200x400, the last fails the
     * filter. Since the view is wider than tall, the lowest height wins, giving 600x250. Sizes
     * lacking a width or height never match.
     */
    private fun getImageUrl(viewWidth: Int, viewHeight: Int): String? {
        val sizes = component.sizes
        
        // If no sizes, use single imageUrl
        if (sizes.isNullOrEmpty()) {
            return component.imageUrl
        }
        
        // Find first size whose width and height are both defined and >= view dimensions
        val matchingSize = sizes
            // Keep sizes at least as large as the view in both dimensions
            .filter { it.width != null && it.width >= viewWidth && it.height != null && it.height >= viewHeight }
            // Sort by dimension from lowest to highest based on aspect ratio
            .sortedBy { size -> if (viewWidth > viewHeight) size.height else size.width }
            // Return the first (most appropriate) size
            .firstOrNull()

        return matchingSize?.url ?: component.imageUrl
    }
}
