package io.fenteno.views.flows.fragments

import android.os.Bundle
import io.fenteno.views.presentation.PLYPresentationView

/**
 * Keeps the [io.fenteno.views.presentation.PLYPresentationView.hasEmittedViewedEvent]
 * flag across saved instance state, so a recreated view does not emit the viewed event again.
 */
internal class ViewedEventState {

    private companion object {
        /** Bundle key persisted across `onSaveInstanceState`. */
        const val KEY_VIEWED_EVENT_EMITTED = "ply_viewed_event_emitted"
    }

    private var emitted: Boolean = false

    /** Restore the flag from a previous Bundle. Idempotent: ORs with any prior value. */
    fun restore(savedInstanceState: Bundle?) {
        // getBoolean returns false when the key is absent, so a missing key never clears a flag
        // that is already true.
        if (
            savedInstanceState != null &&
            savedInstanceState.getBoolean(KEY_VIEWED_EVENT_EMITTED)
        ) {
            emitted = true
        }
    }

    /** Push the restored state into the live view. No-op when nothing was restored. */
    fun applyTo(presentationView: PLYPresentationView?) {
        // With a null view the flag stays cached and is still written by save.
        if (emitted && presentationView != null) {
            presentationView.hasEmittedViewedEvent = true
        }
    }

    /** OR the view's current state into the cached flag and write it to [outState]. */
    fun save(outState: Bundle, presentationView: PLYPresentationView?) {
        // OR keeps a restored flag even when the view is null or was never updated, so a second
        // save cannot lose it.
        emitted = emitted || (presentationView?.hasEmittedViewedEvent == true)
        outState.putBoolean(KEY_VIEWED_EVENT_EMITTED, emitted)
    }
}
