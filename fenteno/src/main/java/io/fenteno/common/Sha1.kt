package io.fenteno.common

import java.security.MessageDigest

/**
 * The SHA-1 digest of this string's UTF-8 bytes, as 40 lowercase hex digits. The API key is sent
 * in this form in the `app/{sha1}/…` paths.
 */
internal fun String.sha1(): String =
    MessageDigest.getInstance("SHA-1")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
