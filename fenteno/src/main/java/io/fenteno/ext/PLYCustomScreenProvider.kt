package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Supplies the app's own screen for a client presentation.
 */
fun interface PLYCustomScreenProvider {

    /**
     * @return the screen to show for [presentation], or null to leave the container empty.
     */
    fun onCustomScreenRequested(presentation: PLYPresentationBase.Loaded): PLYCustomScreen?
}
