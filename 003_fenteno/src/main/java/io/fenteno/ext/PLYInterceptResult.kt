package io.fenteno.ext

/**
 * The outcome of an interception.
 */
enum class PLYInterceptResult {
    SUCCESS,
    FAILED,
    /**
     * This is kept separate from FAILED: the interception was not attempted, rather than attempted
     * and failed.
     */
    NOT_HANDLED
}
