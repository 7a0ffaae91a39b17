package io.fenteno.common

import android.net.Uri

/**
 * String helpers shared by the log texts.
 */
internal object StringExtensionsCommon {
    /**
     * [url] with each of [parameters] appended as a query parameter; pairs with a null value are
     * left out. Null when [url] is blank.
     */
    fun toUri(url: String, parameters: Array<Pair<String, String?>>): Uri? {
        if (url.isBlank()) return null
        val builder = Uri.parse(url).buildUpon()
        parameters.forEach { (key, value) -> if (value != null) builder.appendQueryParameter(key, value) }
        return builder.build()
    }
}
