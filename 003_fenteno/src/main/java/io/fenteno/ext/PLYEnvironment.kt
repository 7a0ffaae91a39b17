package io.fenteno.ext

/**
 * Environment the SDK runs against.
 */
enum class PLYEnvironment {
    /**
     * There are only two values, so an exhaustive when must handle both.
     */
    SANDBOX,
    PRODUCTION
}
