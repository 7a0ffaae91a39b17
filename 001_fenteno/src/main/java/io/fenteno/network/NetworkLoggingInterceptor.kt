/*
 * Logs OkHttp traffic through PLYLogger. Requests whose URL contains "/sdk_logs" get a single
 * timed summary line. All other requests pass through an HttpLoggingInterceptor at HEADERS level,
 * which forwards each line at DEBUG.
 */
package io.fenteno.network

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal class NetworkLoggingInterceptor : Interceptor {

    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        PLYLogger.internalLog(message, null, LogLevel.DEBUG, true)
    }.apply { level = HttpLoggingInterceptor.Level.HEADERS }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The timing wraps only chain.proceed, so a reported 120ms covers the rest of the chain
        // plus the network call.
        if (request.url.toString().contains("/sdk_logs")) {
            val t1 = System.nanoTime()
            val response = chain.proceed(request)
            val t2 = System.nanoTime()
            val ms = TimeUnit.NANOSECONDS.toMillis(t2 - t1)
            PLYLogger.internalLog("--> ${request.method} ${response.code} ${request.url} (${ms}ms)")
            return response
        }
        return loggingInterceptor.intercept(chain)
    }
}
