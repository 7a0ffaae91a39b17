package io.fenteno.ext.presentation

import io.fenteno.models.PLYError

/**
 * Dismissed and Error are terminal: PLYPresentationSession.await returns Dismissed's outcome or
 * throws Error's error.
 */
public sealed class PLYPresentationState {
    public object Idle : PLYPresentationState()
    public object Loading : PLYPresentationState()
    public object Loaded : PLYPresentationState()
    public object Displayed : PLYPresentationState()
    public data class Dismissed(val outcome: PLYPresentationOutcome) : PLYPresentationState()
    public data class Error(val error: PLYError) : PLYPresentationState()

    /** True for [Dismissed] and [Error], after which the presentation has left the screen. */
    internal val isTerminal: Boolean get() = this is Dismissed || this is Error
}
