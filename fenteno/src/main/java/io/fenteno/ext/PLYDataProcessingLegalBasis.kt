package io.fenteno.ext

/**
 * The legal basis under which a user attribute is processed.
 *
 * [OPTIONAL] attributes depend on the user's consent: they are removed when personalization is
 * disallowed (`PLYPrivacyManager.updateUserAttributes`). [ESSENTIAL] attributes are needed for the
 * SDK to work (e.g. a countdown start date) and are kept.
 */
enum class PLYDataProcessingLegalBasis {
    ESSENTIAL,
    OPTIONAL,
}
