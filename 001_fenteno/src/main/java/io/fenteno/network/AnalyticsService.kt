/*
 * Builds the Retrofit client that sends analytics to the current environment's tracking URL,
 * encoding bodies with the shared JSON provider. `reset` rebuilds both Retrofit and OkHttp, so it
 * also picks up a changed environment.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal class AnalyticsService constructor(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * Reassigned by `reset`; anything already created from the previous instance keeps the
     * previous base URL and client.
     */
    internal var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit(): Retrofit = Retrofit.Builder()
        .client(provideOkHttpClient())
        .baseUrl(Fenteno.environment.trackingUrl)
        .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
        .build()

    private fun provideOkHttpClient(): OkHttpClient = with(OkHttpClient.Builder()) {
        proxySelector(SafeProxySelector.instance)
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(5, TimeUnit.SECONDS)
        writeTimeout(5, TimeUnit.SECONDS)
        eventListener(PLYHttpEventListener())
        // OkHttp runs application interceptors in the order they are added, so these two see each
        // request first.
        addInterceptor(networkInterceptor)
        addInterceptor(analyticsInterceptor)
        addInterceptor(DebugInterceptor().floconInterceptor())
        addInterceptor(NetworkLoggingInterceptor())
        addInterceptor(BrotliInterceptor)
        // As a network interceptor it runs after all the application interceptors above.
        addNetworkInterceptor(DebugInterceptor().chuckerInterceptor(PLYManager.requireContext()))
        // Without a context the client is built with no disk cache.
        PLYManager.safeContext?.let {
            cache(
                Cache(
                    directory = File(it.cacheDir, "fenteno_analytics_cache"),
                    maxSize = 50L * 1024L * 1024L // 50 MiB
                )
            )
        }
        build()
    }

    fun reset() {
        retrofit = buildRetrofit()
    }


}
