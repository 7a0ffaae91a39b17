/*
 * Callback that receives the outcome of a presentation fetch, either a presentation or an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError

interface PLYPresentationFetchedListener {
    /**
     * Both parameters default to null, so a caller may pass only one.
     */
    fun onResult(
        presentation: PLYPresentation? = null,
        error: PLYError? = null
    )
}
