/*
 * Rejects a request to one of a few URL sections when it repeats the last tracked URL within the
 * configured threshold, throwing TooManyRequestException instead of proceeding. The last tracked
 * URL and its time sit in the companion, shared by every instance and guarded by synchronizing on
 * it. A request whose Cache-Control contains "no-cache" is never blocked.
 */
package io.fenteno.network

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

import okhttp3.Interceptor
import okhttp3.Response

@ExcludeGenerated
internal class NetworkLimitationInterceptor : Interceptor {

    companion object {
        /**
         * Holds a single entry, so alternating between two URLs never triggers a block.
         */
        var lastRequest: Pair<String, Long>? = null

        const val DEFAULT_REQUEST_THRESHOLD = 1.0
    }

    private var limitationThreshold = DEFAULT_REQUEST_THRESHOLD

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()

        // The threshold is loaded from configuration on first use; if the configured value is also
        // 1.0, it is reloaded on every call.
        if (limitationThreshold == DEFAULT_REQUEST_THRESHOLD) {
            limitationThreshold = PLYManager.configuration.requestLimitationThreshold
        }

        synchronized(Companion) {
            if (blockRequest(chain)) {
                val url = urlWithRestriction(chain.request().url.toString())
                // Slashes are removed for the message only; "/presentations/" is logged as
                // "presentations".
                val fixedUrl = url?.replace("/", "")
                PLYLogger.internalLog("Too many calls on $fixedUrl", null, LogLevel.ERROR)
                throw TooManyRequestException("Too many calls on $fixedUrl")
            } else {
                // register the time of the request
                // only requests matching a restricted url section are tracked
                val url = urlWithRestriction(chain.request().url.toString())
                if (url != null)
                    lastRequest = Pair(chain.request().url.toString(), System.currentTimeMillis())
            }
        }

        return chain.proceed(request.build())
    }

    private fun blockRequest(chain: Interceptor.Chain): Boolean {
        val invalidateCache = chain.request().header("Cache-Control")?.contains("no-cache") ?: false
        // Uses the full URL, query included, and a millisecond difference. With a threshold of
        // 500, the same URL 300 ms later is blocked, and 600 ms later it passes.
        return !invalidateCache && lastRequest?.first == chain.request().url.toString() && System.currentTimeMillis() - (lastRequest?.second ?: 0L) < limitationThreshold
    }

    private fun urlWithRestriction(url: String): String? {
        val urlSections = arrayListOf("configuration", "/presentations/", "users/transfers")
        return urlSections.firstOrNull {
            url.contains(it, ignoreCase = true)
        }
    }
}
