/*
 * Displays an Image component, using a plain ImageView on TV and a PLYImageView elsewhere. setup
 * picks a scale type, loads the image, and after layout applies the maximum sizes and records the
 * view's size. updateState reloads the image so that a selected-state URL can be shown.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView.ScaleType

import coil3.request.ImageRequest
import coil3.request.target

import io.fenteno.common.isTV
import io.fenteno.ext.ComponentState
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.presentation.views.PLYImageView

class ImageView(
    override val context: Context,
    override val component: Image
) : ChildView<Image>(context, component) {

    override val view: android.widget.ImageView = if(context.isTV()) android.widget.ImageView(context) else PLYImageView(context)

    var width: Int = 0
    var height: Int = 0

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.adjustViewBounds = true
        // The component's own contentMode overrides the style's. A null or unknown value crops to
        // fill, as crop and fill do.
        val scaleType = when((component.contentMode ?: component.style().contentMode)) {
            "center" -> ScaleType.CENTER_INSIDE
            "fit" -> ScaleType.FIT_CENTER
            "crop" -> ScaleType.CENTER_CROP
            "fill" -> ScaleType.CENTER_CROP
            else -> ScaleType.CENTER_CROP
        }

        view.scaleType = scaleType

        loadImage(component.state)

        // Posted so that it runs after layout. The maximum sizes apply only when positive, and a
        // zero measured dimension falls back to the style value.
        view.post {
            componentMaxHeight.let {
                if (it > 0) {
                    view.maxHeight = it
                }
            }
            componentMaxWidth.let {
                if (it > 0) {
                    view.maxWidth = it
                }
            }

            width = if (view.measuredWidth > 0) view.measuredWidth else view.computeWidth(component.style().width, -1)
            height = if (view.measuredHeight > 0) view.measuredHeight else view.computeHeight(
                component.style().height, -1)

        }
    }

    private fun loadImage(state: ComponentState) {
        // In the selected state a null selected URL falls back to the normal one, and a blank
        // result clears the drawable.
        val imageUrl = if (state == ComponentState.selected)
            component.imageUrlSelected() ?: component.imageUrl()
        else
            component.imageUrl()

        if (imageUrl.isNullOrBlank()) {
            view.setImageDrawable(null)
        } else {
            val imageLoader = CoilImageLoader.get(context)
            val request = ImageRequest.Builder(view.context)
                .data(imageUrl)
                .target(view)
                .build()
            imageLoader.enqueue(request)
        }
    }

    override fun updateState(state: ComponentState, action: PresentationAction?) {
        super.updateState(state, action)

        loadImage(state)
    }

    /**
     * Returns the smallest size covering both dimensions, for example 320x240 from 320x240 and
     * 640x480 for 300x200, or imageUrl() if none matches.
     */
    private fun getImageUrl(width: Int, height: Int): String? {
        component.sizes?.let { sizes ->
            return sizes.filter {
                it.width != null && it.width!! >= width && it.height != null && it.height!! >= height
            }.sortedBy {
                if (width > height) it.height else it.width
            }.firstOrNull()?.url ?: component.imageUrl()
        } ?: return component.imageUrl()
    }
}
