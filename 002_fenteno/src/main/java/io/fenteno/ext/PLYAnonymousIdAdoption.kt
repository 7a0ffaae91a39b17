package io.fenteno.ext

import io.fenteno.managers.PLYManager

import kotlin.text.Regex

/*
 * Internal helpers for the redemption `auid` adoption rule:
 *
 * Adopt the `auid` returned by a redemption as the user's anonymous user id **only**
 * when no anonymous id is stored yet. An existing anonymous id is never replaced.
 */

/**
 * Classifies [candidate] as an anonymous id: a UUID, optionally prefixed with a lowercase
 * token followed by an underscore.
 */
internal fun isAdoptableAnonymousUserId(candidate: String): Boolean =
    ANONYMOUS_ID_REGEX.matches(candidate)

/**
 * Applies the adoption rule to [auid]. A `null` or non-matching value is ignored with a warning.
 */
internal fun adoptAnonymousUserIdIfUnset(auid: String?) {
    // Null and malformed values are both rejected before storage is touched.
    if (auid == null || !isAdoptableAnonymousUserId(auid)) {
        PLYLogger.internalLog(
            "[Redemption] ignoring redemption auid; not a valid anonymous identifier.",
            level = LogLevel.WARN
        )
        return
    }

    val storage = PLYManager.storage

    // An existing anonymous id is never overwritten, even by a well-formed auid.
    if (storage.hasAnonymousUserId()) {
        PLYLogger.internalLog("[Redemption] anonymous id already set; keeping existing identity (auid not adopted).")
        return
    }

    storage.setAnonymousUserId(auid)
    PLYLogger.internalLog("[Redemption] adopted the redemption auid as the anonymous user id.")
}

/**
 * The optional prefix must be lowercase letters plus '_', so "usr_" followed by an 8-4-4-4-12 hex
 * UUID matches but "USR_" does not; the hex digits may be either case.
 */
private val ANONYMOUS_ID_REGEX = Regex(
    "^([a-z]+_)?" +
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
)
