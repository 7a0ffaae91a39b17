package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYError

/**
 * Interface which presentation fetching callbacks should implement
 */
interface PLYPresentationFetchedListener {
    /**
     * Called when a presentation fetch completes
     *
     * @param presentation The fetched presentation property
     * @param error The error, if the fetch failed
     */
    fun onResult(presentation: PLYPresentationBase.Loaded? = null, error: PLYError? = null)
}
