/*
 * Renders an Image component as an Android image view whose scale type comes from the component's
 * content mode. Setup applies the scale type and starts a Coil load for the current state. Once
 * the view is posted, setup applies the max dimensions and records the view's size. A state change
 * reloads the image, so the selected state can show a different URL.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.ViewGroup
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.common.isTV
import io.fenteno.ext.ComponentState
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.PresentationAction
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.views.PLYImageView

internal class ImageView(
    override val context: Context,
    override val component: Image
) : ChildView<Image>(context, component) {

    /**
     * TV devices get a plain platform ImageView; all other devices get a PLYImageView.
     */
    override val view: android.widget.ImageView = if (context.isTV()) android.widget.ImageView(context) else PLYImageView(context)

    var width = 0
    var height = 0

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.adjustViewBounds = true
        // A content mode set on the component wins over the style's. "fill" and any missing or
        // unrecognised mode all crop.
        when (component.contentMode ?: component.style().contentMode) {
            "center" -> view.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            "fit" -> view.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            "crop" -> view.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            "fill" -> view.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            else -> view.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        }

        loadImage(component.state)

        // Deferred with post so measured sizes are normally available. A zero measurement falls
        // back to computing the size from the style.
        view.post {
            if (componentMaxHeight > 0) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0) {
                view.maxWidth = componentMaxWidth
            }
            width = if (view.measuredWidth > 0) view.measuredWidth else view.computeWidth(component.style().width, -1)
            height = if (view.measuredHeight > 0) view.measuredHeight else view.computeHeight(component.style().height, -1)
        }
    }

    private fun loadImage(state: ComponentState) {
        val imageUrl = when (state) {
            // The selected state prefers the selected-image URL and falls back to the normal URL
            // when that is null.
            ComponentState.selected -> component.imageUrlSelected() ?: component.imageUrl()
            else -> component.imageUrl()
        }

        // Clearing the drawable keeps a previously loaded image from staying visible when the new
        // state has no URL.
        if (imageUrl.isNullOrBlank()) {
            view.setImageDrawable(null)
            return
        }

        val imageRequest = ImageRequest.Builder(view.context)
            .data(imageUrl)
            .target(view)
            .build()
        CoilImageLoader.get(context).enqueue(imageRequest)

    }

    override fun updateState(state: ComponentState, action: PresentationAction?) {
        // Every state change reloads the image so that the shown URL matches the new state.
        super.updateState(state, action)
        loadImage(state)
    }

    private fun getImageUrl(width: Int, height: Int): String? {
        val imageSizes = component.sizes ?: return component.imageUrl()
        // Only sizes with both dimensions known and large enough qualify
        val params = imageSizes.filter {
            (it.width ?: return@filter false) >= width && (it.height ?: return@filter false) >= height
        }
        return if (params.isNotEmpty()) {
            val url = if (width > height) {
                params.sortedBy { it.height }.first().url
            } else {
                params.sortedBy { it.width }.first().url
            }
            url ?: component.imageUrl()
        } else component.imageUrl()
    }

}
