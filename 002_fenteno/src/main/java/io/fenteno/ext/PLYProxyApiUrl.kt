package io.fenteno.ext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Validate a user-supplied `proxy(api =)` and return the normalized URL, or `null` when it must
 * be rejected.
 *
 * Note that a base URL is rejected outright rather than sanitized if it carries a query or a
 * fragment.
 */
internal fun normalizeProxyApiUrl(url: String): String? {
    if (url.isBlank()) {
        rejectProxyApiUrl(url, "it is blank")
        return null
    }
    val parsed = url.toHttpUrlOrNull()
    if (parsed == null) {
        rejectProxyApiUrl(url, "the HTTP client cannot use it as a base URL")
        return null
    }
    if (parsed.scheme != "https") {
        rejectProxyApiUrl(url, "only https is supported")
        return null
    }
    if (writtenAuthority(url).isNullOrEmpty()) {
        rejectProxyApiUrl(url, "it has no host")
        return null
    }
    if (parsed.query != null || parsed.fragment != null) {
        rejectProxyApiUrl(url, "a base URL cannot carry a query or a fragment")
        return null
    }
    if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
        rejectProxyApiUrl(url, "a base URL cannot carry credentials — authenticate with a header")
        return null
    }
    return if (parsed.encodedPath.endsWith("/")) {
        parsed.toString()
    } else {
        parsed.newBuilder().encodedPath(parsed.encodedPath + "/").build().toString()
    }
}

/**
 * The authority exactly as the consumer wrote it: everything between `://` and the first `/`, `?` or
 * `#`, or `null` when nothing follows a `://`.
 */
private fun writtenAuthority(url: String): String? {
    // With no "://" the default is empty, so the result is null.
    val afterScheme = url.substringAfter("://", "")
    if (afterScheme.isEmpty()) return null
    val end = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
    return if (end < 0) afterScheme else afterScheme.substring(0, end)
}

/**
 * Reject a `proxy(api =)` by logging the given value, with its query and fragment dropped and its
 * userinfo replaced by a placeholder.
 */
private fun rejectProxyApiUrl(url: String, reason: String) {
    PLYLogger.e(
        "Ignoring proxy(api = \"${redactProxyApiUrl(url)}\") because $reason. " +
            "Pass an https base URL such as \"https://gateway.example\" " +
            "— the Fenteno API stays on its production host until then."
    )
}

private fun redactProxyApiUrl(url: String): String {
    // Query and fragment are cut before searching for '@', so an '@' inside them is never taken
    // for userinfo.
    val withoutQueryOrFragment = url.substringBefore('?').substringBefore('#')
    val schemeEnd = withoutQueryOrFragment.indexOf("://")
    if (schemeEnd < 0) return withoutQueryOrFragment

    val authorityStart = schemeEnd + 3
    val authorityEnd = withoutQueryOrFragment.indexOf('/', authorityStart)
        .let { if (it < 0) withoutQueryOrFragment.length else it }
    val credentialsEnd = withoutQueryOrFragment.lastIndexOf('@', authorityEnd - 1)
    if (credentialsEnd < authorityStart) return withoutQueryOrFragment

    // Drop the entire userinfo component, not only the password.
    return buildString {
        append(withoutQueryOrFragment, 0, authorityStart)
        append("***@")
        append(withoutQueryOrFragment, credentialsEnd + 1, withoutQueryOrFragment.length)
    }
}
