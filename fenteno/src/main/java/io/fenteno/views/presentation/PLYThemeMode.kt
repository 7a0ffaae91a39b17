package io.fenteno.views.presentation

/**
 * The theme the paywalls are drawn with: always light, always dark, or the system's.
 */
enum class PLYThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
}
