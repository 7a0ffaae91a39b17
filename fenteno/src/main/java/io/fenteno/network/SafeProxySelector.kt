package io.fenteno.network

import io.fenteno.ext.PLYLogger
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * The proxy selector of the SDK's HTTP clients: it asks the system's default selector, and falls
 * back to a direct connection when that selector is missing, fails or answers nothing, so that a
 * broken device proxy setting never fails a request before it is sent.
 */
internal class SafeProxySelector private constructor() : ProxySelector() {

    /**
     * The system selector, read on each call since the app may replace it; never this selector.
     */
    private val systemSelector: ProxySelector?
        get() = getDefault()?.takeIf { it !is SafeProxySelector }

    override fun select(uri: URI?): List<Proxy> {
        return try {
            systemSelector?.select(uri)?.takeIf { it.isNotEmpty() } ?: DIRECT
        } catch (e: Exception) {
            PLYLogger.d("Proxy selection failed for $uri, connecting directly", e)
            DIRECT
        }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        try {
            systemSelector?.connectFailed(uri, sa, ioe)
        } catch (e: Exception) {
            PLYLogger.d("Proxy connection failure report failed for $uri", e)
        }
    }

    companion object {
        private val DIRECT = listOf(Proxy.NO_PROXY)

        /** The one selector shared by every client. */
        val instance: SafeProxySelector by lazy { SafeProxySelector() }
    }
}
