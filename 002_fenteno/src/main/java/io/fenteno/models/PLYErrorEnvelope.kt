/*
 * Carries an error code, email hint and message, each defaulting to null.
 */
package io.fenteno.models

internal data class PLYErrorEnvelope (
    val code: String? = null,
    val emailHint: String? = null,
    val message: String? = null
)
