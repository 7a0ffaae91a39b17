package io.fenteno.managers

import io.fenteno.models.Presentation
import io.fenteno.models.getImageUrls
import io.fenteno.views.CoilImageLoader

/**
 * Prefetches all image assets declared in assetsToPrefetch with the Coil image loader.
 */
internal suspend fun Presentation.prefetchPresentationImages() {
    // The URL list from assetsToPrefetch goes to Coil as is, even when empty.
    assetsToPrefetch.getImageUrls().let { imageUrls ->
        CoilImageLoader.prefetchImageAssets(imageUrls)
    }
}
