/*
 * Keeps an activity's view token in its saved-instance Bundle so a recreated activity gets the
 * same token back.
 */
package io.fenteno.views

import android.os.Bundle
import io.fenteno.models.presentation.PLYPresentationRequest

internal object ActivityViewTokenState {
    private const val KEY = "ply_activity_view_token"

    fun restore(savedInstanceState: Bundle?): String {
        // A first launch, or a bundle without the key, gets a fresh token instead.
        return savedInstanceState?.getString(KEY) ?: PLYPresentationRequest.newViewToken()
    }

    fun save(outState: Bundle, viewToken: String) {
        outState.putString(KEY, viewToken)
    }
}
