@file:JvmName("PLYAssetKt")

package io.fenteno.models

import io.fenteno.managers.PLYPresentationManager

/**
 * Drops non-image assets and blank or missing urls, then removes duplicates, keeping first-seen
 * order.
 */
internal fun List<PLYAsset>.getImageUrls(): List<String> {
    val darkModeEnabled = PLYPresentationManager.isDarkModeEnabled()

    return this.filter {
        it.type == PLYAssetType.IMAGE
    }.mapNotNull { asset ->
        // In dark mode, fall back to the regular url when no dark one is set
        if (darkModeEnabled) {
            asset.darkUrl ?: asset.url
        } else asset.url
    }.filter { it.isNotBlank() }.distinct()
}
