/*
 * Four kinds a presentation can be labeled with, carrying no data.
 */
package io.fenteno.ext.presentation

public enum class PLYPresentationType {
    NORMAL,
    FALLBACK,
    DEACTIVATED,
    CLIENT,
}
