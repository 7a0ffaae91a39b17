package io.fenteno.models

/**
 * Result of a web redemption attempt.
 */
sealed class PLYWebRedemptionResult {
    /** Redemption succeeded. */
    data class Success(
        val context: PLYWebRedemptionContext?,
        val replay: Boolean
    ) : PLYWebRedemptionResult()

    /** Redemption failed. */
    data class Failure(
        val errorCode: String?,
        val errorMessage: String?
    ) : PLYWebRedemptionResult()
}
